/*
 * Static helpers for files, streams and layout: extracting a ZIP archive entry by entry into a
 * folder, copying a file, reading a stream fully into memory, ordering files newest first, and
 * fitting a fixed aspect-ratio rectangle inside a given width and height. unzip drives unzipEntry,
 * which writes whatever the shared ZipInputStream yields for the current entry. The bounds helpers
 * share one pattern. The side that would overflow is clamped to the available space, and the other
 * side is derived from the ratio. Both sides are then truncated to int.
 */
package util;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.shape.Rectangle;

public class Utils {
	
	private final static String TAG = Utils.class.getSimpleName();
	
	/** Zip 버퍼 사이즈 */
	private final static int BUFFER_SIZE = 2048;
	/**
	 * Growth step for getBytesFromInputStream: 512 KiB, so the accumulating buffer grows in
	 * 524288-byte steps.
	 */
	private final static int ONE_CLUSTER_SIZE = 1024 * 512;
	
	/**
	 * Orders by modification time descending, so the newest file sorts first; equal times compare
	 * as 0.
	 */
	static public class FileDateComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			long modifyDate1 = f1.lastModified();
			long modifyDate2 = f2.lastModified();
			
			if (modifyDate1 > modifyDate2)
				return -1;
			else if(modifyDate1 == modifyDate2)
				return 0;
			else
				return 1;
		}
	}
		
	/**
	 * 파일 압축 풀기
	 * 
	 * @param source
	 *            ZIP 파일.
	 * @param outputFolder
	 *            압축 파일이 풀릴 폴더.
	 */
	public static void unzip(File source, File outputFolder) throws Exception {
		
		FileInputStream fis = new FileInputStream(source);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry entry = null;
		try {
			while ((entry = zis.getNextEntry()) != null) {
				File targetFile = new File(outputFolder, entry.getName());
				// Reject entries that would be written outside the output folder
				if (!targetFile.getCanonicalPath().startsWith(outputFolder.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}
				// A folder entry only makes its folder; a file in a subfolder gets its folders first.
				if (entry.isDirectory()) {
					targetFile.mkdirs();
					continue;
				}
				targetFile.getParentFile().mkdirs();
				unzipEntry(zis, targetFile);
			}
		} finally {
			zis.close();
			fis.close();
		}
	}

	/**
	 * Copies until read returns -1, which marks the end of the current entry rather than the
	 * archive, so unzip can move on to the next entry afterwards.
	 */
	private static File unzipEntry(ZipInputStream zis, File targetFile)
			throws Exception {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetFile);

			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;

			while ((len = zis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}

		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		return targetFile;
	}

	/**
	 * InputStream에서 byte 배열로 읽어오는 메소드<br>
	 * 주의 : 읽어올 파일이 아주 클 경우 OutOfMemoryError가 발생할 수 있다.
	 */
	public static byte[] getBytesFromInputStream(InputStream is) {
		byte[] temp = new byte[ONE_CLUSTER_SIZE];
		byte[] ttemp = new byte[8192];
		int totalByteSize = 0;
		int length = 0;
		try {
			while ((length = is.read(ttemp)) >= 0) {
				// Each read fills at most 8192 bytes and totalByteSize never exceeds temp.length,
				// so a single 512 KiB step always makes enough room.
				if (totalByteSize + length > temp.length) {
					byte[] copyTemp = new byte[temp.length + ONE_CLUSTER_SIZE];
					System.arraycopy(temp, 0, copyTemp, 0, totalByteSize);
					temp = copyTemp;
				}
				System.arraycopy(ttemp, 0, temp, totalByteSize, length);
				totalByteSize += length;
			}
		} catch (IOException e) {
			// An IOException ends reading, and the bytes gathered so far are still returned.
			e.printStackTrace();
		}

		// Trims to the bytes actually read; an empty stream yields a zero-length array.
		byte[] returnByte = new byte[totalByteSize];
		System.arraycopy(temp, 0, returnByte, 0, totalByteSize);
		return returnByte;
	}

	public void getScreenInfo() {
		GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
				.getLocalGraphicsEnvironment();

		// Get each screen device
		GraphicsDevice[] devices = graphicsEnvironment.getScreenDevices();
		if (devices == null)
			return;
		
		for (GraphicsDevice device : devices) {
		}

		return;
	}
	
	public static boolean fileCopy(String inFileName, String outFileName) {
		boolean ret = true;
		try (FileInputStream fis = new FileInputStream(inFileName);
				FileOutputStream fos = new FileOutputStream(outFileName)) {

			int data = 0;
			// Copies one byte per read call. Any exception, including a missing source file, makes
			// the method return false.
			while ((data = fis.read()) != -1) {
				fos.write(data);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	public static Rectangle getRecommendBounds(double width, double height, final boolean isApm) {
		Rectangle rect = new Rectangle();
		double imageWidth = 0, imageHeight = 0;
		if(isApm){
			// Fits a portrait 3:5 box. For example, 1000x1000 is too wide for 600, giving
			// 600x1000, while 300x1000 keeps width 300 and height 500.
			if( width > height / 5.0 * 3.0 ) { // 3 5
				imageWidth = height / 5.0 * 3.0;
				imageHeight = imageWidth / 3.0 * 5.0;
				// Math.max turns negative results from negative inputs into 0 after int
				// truncation.
				rect.setWidth(Math.max((int) imageWidth, 0)); 
				rect.setHeight(Math.max((int) imageHeight, 0));
			} else {
				imageHeight = width / 3.0 * 5.0;
				imageWidth = imageHeight / 5.0 * 3.0;
				rect.setWidth(Math.max((int) imageWidth, 0)); 
				rect.setHeight(Math.max((int) imageHeight, 0));
			}
		}
		else {
			// Same fit at 3:4: 1000x1000 gives 750x1000 and 300x1000 gives 300x400.
			if( width > height / 4.0 * 3.0 ) { 
				imageWidth = height / 4.0 * 3.0;
				imageHeight = imageWidth / 3.0 * 4.0;
				rect.setWidth(Math.max((int) imageWidth, 0)); 
				rect.setHeight(Math.max((int) imageHeight, 0));
			} else {
				imageHeight = width / 3.0 * 4.0;
				imageWidth = imageHeight / 4.0 * 3.0;
				rect.setWidth(Math.max((int) imageWidth, 0)); 
				rect.setHeight(Math.max((int) imageHeight, 0));
			}
		}
		return rect;
	}
	
	/**
	 * Computes a fitted box and returns it with width and height exchanged.
	 */
	public static Rectangle getRecommendBoundsOnPreview(double width, double height, final boolean isApm) {
		Rectangle rect = new Rectangle();
		double imageWidth = 0, imageHeight = 0;
		if(isApm){
			// Fits a landscape 5:3 box. For example, 1000x300 fits 500x300 and returns width 300,
			// height 500.
			if( width > height / 3.0 * 5.0 ) { // 5 3
				imageWidth = height / 3.0 * 5.0;
				imageHeight = imageWidth / 5.0 * 3.0;
				rect.setWidth(Math.max((int) imageHeight, 0)); 
				rect.setHeight(Math.max((int) imageWidth, 0));
			} else {
				imageHeight = width / 5.0 * 3.0;
				imageWidth = imageHeight / 3.0 * 5.0;
				rect.setWidth(Math.max((int) imageHeight, 0)); 
				rect.setHeight(Math.max((int) imageWidth, 0));
			}
		}
		else {
			// Fits a portrait 3:4 box as getRecommendBounds does, then exchanges the sides. For
			// example, 300x1000 fits 300x400 and returns width 400, height 300.
			if( width > height / 4.0 * 3.0 ) { 
				imageWidth = height / 4.0 * 3.0;
				imageHeight = imageWidth / 3.0 * 4.0;
				rect.setWidth(Math.max((int) imageHeight, 0)); 
				rect.setHeight(Math.max((int) imageWidth, 0));
			} else {
				imageHeight = width / 3.0 * 4.0;
				imageWidth = imageHeight / 4.0 * 3.0;
				rect.setWidth(Math.max((int) imageHeight, 0)); 
				rect.setHeight(Math.max((int) imageWidth, 0));
			}
		}
		return rect;
	}
	
	/**
	 * imageRatio is height over width. For example, 1000x500 with ratio 2 is too wide, so the
	 * width becomes 250 and the height 500.
	 */
	public static Rectangle getRecommendBoundsByRatio(double width, double height, double imageRatio) {
		Rectangle rect = new Rectangle();
		double imageWidth = 0, imageHeight = 0;
		
		if( width > height / imageRatio ) { 
			imageWidth = height / imageRatio;
			imageHeight = imageWidth * imageRatio;
			rect.setWidth(Math.max((int) imageWidth, 0)); 
			rect.setHeight(Math.max((int) imageHeight, 0));
		} else {
			// Here the width fits and the height follows from it: 200x1000 with ratio 2 gives
			// 200x400.
			imageHeight = width * imageRatio;
			imageWidth = imageHeight / imageRatio;
			rect.setWidth(Math.max((int) imageWidth, 0)); 
			rect.setHeight(Math.max((int) imageHeight, 0));
		}
		return rect;
	}

}
