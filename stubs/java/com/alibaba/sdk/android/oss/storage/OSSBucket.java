// Replacement for the unserved Aliyun OSS SDK: a bucket, kept as a folder under oss.root; an object's key is its path in it.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.ListObjectOption;
import com.alibaba.sdk.android.oss.model.ListObjectResult;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class OSSBucket {

	final String name;
	private final File dir;

	public OSSBucket(String name) {
		this.name = name;
		String root = System.getProperty("oss.root", new File(System.getProperty("java.io.tmpdir"), "oss").getPath());
		dir = new File(root, name);
	}

	File file(String key) {
		return new File(dir, key);
	}

	// 按 key 排序，前缀相符、排在 marker 之后的前 maxKeys 个；还有更多时结果是 truncated
	public ListObjectResult listObjectsInBucket(ListObjectOption option) throws OSSException {
		List<ListObjectResult.ObjectInfo> infos = new ArrayList<ListObjectResult.ObjectInfo>();
		boolean truncated = false;
		Path base = dir.toPath();
		try (Stream<Path> paths = Files.walk(base)) {
			// 按 key 字符串排序，与 marker 的比较一致
			for (String key : (Iterable<String>) paths.filter(Files::isRegularFile)
					.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/')).sorted()::iterator) {
				if (!key.startsWith(option.getPrefix()) || key.compareTo(option.getMarker()) <= 0)
					continue;
				if (infos.size() == option.getMaxKeys()) {
					truncated = true;
					break;
				}
				infos.add(new ListObjectResult.ObjectInfo(key, file(key).length()));
			}
		} catch (NoSuchFileException e) {
			// 还没有对象的桶
		} catch (IOException e) {
			throw new OSSException(e);
		}
		return new ListObjectResult(infos, truncated);
	}
}
