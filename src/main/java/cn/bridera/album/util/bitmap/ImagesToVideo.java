/*
 * Encodes image files into an H.264 MP4 with jcodec, one frame per file in list order. Each file
 * is decoded and letterboxed by toPicture into an RGB picture, converted to YUV420J, encoded and
 * added to one video track. Images that fail to decode are skipped and use no frame number. Once a
 * frame exists, addMusic tries to attach the WAV before the muxer finishes; with no frames, or
 * after an exception, the file is deleted.
 */
package cn.bridera.album.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.wav.WavInput;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 图片合成视频：按给定的顺序把图片编成H.264的MP4（jcodec，纯Java），一张图片一帧，
 * 背景音乐是16位或24位PCM的WAV时放进同一个MP4做声音（jcodec的MP4只收这两种PCM）。
 * 每张图片按比例缩放后居中放进width x height的画面，空白处为黑色。
 */
public class ImagesToVideo {

	/**
	 * @param music 背景音乐的文件；不是16位或24位PCM的WAV时视频没有声音
	 * @param frames 每秒的帧数，0.5即每张图片停留2秒
	 * @return 写进视频的帧数；一张也解码不了时不留下文件，返回0（解码不了的图片跳过）
	 */
	public static int encode(List<String> images, String music, String videoPath, float frames, int width, int height) throws IOException {
		File file = new File(videoPath);
		// Opening the channel already creates the file, which is why finally deletes it when
		// encoding does not finish.
		SeekableByteChannel out = NIOUtils.writableChannel(file);
		int count = 0;
		boolean finished = false;
		try {
			// 和jcodec的SequenceEncoder里一样：RGB转成YUV，H264Encoder编码，帧放进MP4Muxer
			MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
			H264Encoder encoder = H264Encoder.createH264Encoder();
			Transform toYUV = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
			MuxerTrack video = muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
			for (String path : images) {
				Bitmap bitmap = decode(path);
				if (bitmap == null) {
					continue;
				}
				Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
				toYUV.transform(toPicture(bitmap, width, height), yuv);
				// The pixels are already in the RGB picture, so the bitmap is freed before
				// encoding rather than kept to the end.
				bitmap.recycle();
				// The output buffer is sized by the encoder's estimate for this picture.
				VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
				// Timestamps use a timescale of 1000, with pts count·1000 and frame number count,
				// so skipped images leave no gap.
				video.addFrame(Packet.createPacket(frame.getData(), count * 1000L, Math.round(frames * 1000), 1000, count,
						frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
				count++;
			}
			if (count > 0) {
				addMusic(muxer, music);
				// finish completes the MP4; it runs only with at least one frame.
				muxer.finish();
				finished = true;
			}
		} finally {
			// The channel is closed even on an exception, and the file is deleted only after
			// closing.
			NIOUtils.closeQuietly(out);
			// 没写完的视频不留下
			if (!finished) {
				file.delete();
			}
		}
		return count;
	}

	/* PCM的WAV整段放进声音轨；读不了（比如MP3、8位的WAV）时不加声音轨 */
	private static void addMusic(MP4Muxer muxer, String music) {
		try {
			WavInput.WavFile wav = new WavInput.WavFile(new File(music));
			try {
				// The buffer has the whole file's length, which holds at least the PCM data; flip
				// limits it to the bytes actually read.
				ByteBuffer pcm = ByteBuffer.allocate((int) new File(music).length());
				wav.read(pcm);
				pcm.flip();
				// The track format comes from the WAV header; any failure here is swallowed, and
				// the video finishes without sound.
				muxer.addPCMAudioTrack(wav.getFormat()).addSamples(pcm);
			} finally {
				wav.close();
			}
		} catch (Exception e) {
			// 视频没有声音
		}
	}

	/* 解码不了或文件不在时返回null，这一张跳过 */
	private static Bitmap decode(String path) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also returns
			// null; decodeStream returns null for data it cannot decode.
			FileInputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/* ARGB像素转成jcodec的RGB画面（每个分量存为值-128） */
	private static Picture toPicture(Bitmap bitmap, int width, int height) {
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int[] px = new int[bw * bh];
		bitmap.getPixels(px, 0, bw, 0, 0, bw, bh);
		// A 300x300 bitmap in 800x600 gives scale 2, a 600x600 image area, left 100 and top 0.
		float scale = Math.min((float) width / bw, (float) height / bh);
		int dw = Math.max(1, Math.round(bw * scale)), dh = Math.max(1, Math.round(bh * scale));
		int left = (width - dw) / 2, top = (height - dh) / 2;
		Picture picture = Picture.create(width, height, ColorSpace.RGB);
		byte[] rgb = picture.getPlaneData(0);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = 0; // 黑边
				if (x >= left && x < left + dw && y >= top && y < top + dh) {
					// Nearest neighbor: the source index is the destination offset divided by
					// scale; min stops rounding from reading past the last row or column.
					c = px[Math.min(bh - 1, (int) ((y - top) / scale)) * bw + Math.min(bw - 1, (int) ((x - left) / scale))];
				}
				int i = (y * width + x) * 3;
				// For example, 255 is stored as 127 and black 0 as −128.
				rgb[i] = (byte) (((c >> 16) & 0xff) - 128);
				rgb[i + 1] = (byte) (((c >> 8) & 0xff) - 128);
				rgb[i + 2] = (byte) ((c & 0xff) - 128);
			}
		}
		return picture;
	}
}
