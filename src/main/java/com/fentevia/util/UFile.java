package com.fentevia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * <PRE>
 * 1. 프로그램 명 : UFile
 * 2. 프로그램설명   
 * 1. 파일 유틸 클래스
 *  1) 파일 데이터 유틸 (기존파일 읽기, 쓰기 수정 삭제 )
 *  2) 파일 경로 유틸 (디렉토리 생성 , 캐시 제어)
 *  3) 파일 url 스트림, bitmap ,drawable 유틸
 * </PRE> 
*/
public class UFile {
	
	/** tag */
	public final static String TAG = "UFile";
	
	/**
	 * <PRE>
	 * 1. 설명 : SD 카드 상태
	 * 2. 처리내용 : 
	 * 	1. sd 카드의 마운트 상태를 확인한다. 
	 * 3. 주의 사항 
	 * 	1. AndroidManifest에 sdcard 접근 권한 추가 필요
	 * </PRE>
	 * @return true or false 
	*/
	public static boolean isMounted() {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	} //END isMounted
	
	/**
	 * <PRE>
	 * 1. 설명 : 문자열을 해쉬코드로 반환
	 * 2. 처리내용 :
	 * 	1. 물리적 파일의 위치를 찾을 때 사용
	 * </PRE>
	 * @param url 문자열 url주소
	 * @return int형 해쉬코드를 문자열로 변환해서 반환
	*/
	public static String getHashCode(String url) {
		
		// Decimal form of String.hashCode, possibly negative (e.g. "-1234"). Different urls can
		// share a hash and so map to the same name.
		return String.valueOf(url.hashCode());
	} //END getHashCode

	/**
     * <PRE>
     * 1. 설명 : 캐시 디렉토리 제어
     * 2. 처리내용 :
     * 	1. 디렉토리 내의 총 파일 사이즈 확인
     *  2. 디렉토리 사이즈가 기준이상일 경우 모든 파일 삭제
     *  3. 기준내 라면 파일의 timelag(현재 - 최종 수정시간)이 시간이상일 경우 삭제
     * </PRE>
     * @param path 경로
     * @param time 삭제 기준 시간
    */
	public static void cacheFileCheck(String path, int time) {
		
		// Null means the path is not a directory, and then nothing is deleted.
		File[] files = getFiles(path);
		if (files != null) {
			
			// Only direct children are summed. A subdirectory's own length does not count its
			// contents.
			long size = 0;
			for (int i = 0; i < files.length; i++) {
				size = size + files[i].length();
			}
			
			/** 전체 사이즈가 100메가를 넘을 경우 폴더 내 파일 전체 삭제 */
			if (size > 100000000L) {
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			} else {
				for (int i = 0; i < files.length; i++) {
					// 기준 시간 이상 지난 파일은 삭제한다.
					if (UUtil.getTimeLag(System.currentTimeMillis(), files[i].lastModified()) >= time) {
						deleteFile(files[i]);
					}
				}
			}
		}
	} //END cacheFileCheck
		
	/**
	 * <PRE>
	 * 1. 설명 : 파일 읽기
	 * 2. 처리내용 :
	 * 	1. 경로와 파일명으로 byte로 파일 읽기
	 * 3. 주의사항 :
	 * </PRE>
	 * @param path 파일 경로
	 * @param fileName 파일 명
	 * @return byte 파일 리드 결과
	*/
	public static byte[] readFile(String path, String fileName) {
		
		// Any failure, including a missing file, comes back as null.
		byte[] bytes = null;
		try {
			File file = new File(path, fileName);
			bytes = readFile(file);
		} catch (Exception e) {
			// not file
		}
		return bytes;
	} //END readFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일 읽기
	 * 2. 처리내용 :
	 * 	1. 입력된 파일 전체를 byte 배열로 읽어들인다.
	 * 3. 주의사항 : 
	 * 	1. 파일 열기 실패시 null로 반환된다.
	 * 	2. 2GB 이상의 파일은 읽을 수 없다.
	 * </PRE>
	 * @param file 파일 : 디렉토리 포함
	 * @return 파일 내용 or null
	*/
	public static byte[] readFile(File file) {
		
		byte[] bytes = null;
		
		RandomAccessFile reader = null;
		
		try {
			// A missing or unreadable file throws here and ends as a null return.
			reader = new RandomAccessFile(file, "r");
			
			long size = reader.length();
			int intSize = (int)size;
			// The int cast truncates large lengths, so a file of 2 GB or more fails this check and
			// returns null.
			if (intSize != size) {
				throw new IOException("File size >= 2 GB");
			}
			
			bytes = new byte[intSize];
			reader.readFully(bytes);
		} catch (Exception e) {
			// not file
		} finally {
			// If the open failed, reader is still null; the exception from close is swallowed
			// here.
			try {
				reader.close();
			} catch (Exception e) {
				// not file
			}
		}
		return bytes;
		
	} //END readFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 입력된 디렉토리의 파일리스트 반환
	 * 2. 처리내용 :
	 * 	1. 입력된 디렉토리 경로가 있다면 해당 디렉토리 파일리스트 배열 반환
	 * 	2. 만약 입력된 경로에 디렉토리가 없다면 null반환
	 * 3. 주의사항 :
	 * 	1. 디렉토리 생성 이전 사용금지
	 * </PRE>
	 * @param path 디렉토리 경로 (파일까지 포함된 경로 아님)
	 * @return path 하위에 있는 File 배열 or 파일이 없는경우 null 반환
	*/
	public static File[] getFiles(String path) {
		
		return getFiles(new File(path));
	} //END getFiless
	
	/**
	 * <PRE>
	 * 1. 설명 : 입력된 디렉토리의 파일리스트 반환
	 * 2. 처리내용 :
	 * 	1. 입력된 디렉토리 경로가 있다면 해당 디렉토리 파일리스트 배열 반환
	 * 	2. 만약 입력된 경로에 디렉토리가 없다면 null반환
	 * 3. 주의사항 :
	 * 	1. 디렉토리 생성 이전 사용금지
	 * </PRE>
	 * @param file  디렉토리 (파일 아님)
	 * @return file 하위에 있는 File 배열 or 디렉토리가 아닌경우 null 반환
	*/
	public static File[] getFiles(File file) {
		
		// Returns null for a plain file or a nonexistent path. listFiles can also return null on
		// an I/O error.
		if (file.isDirectory()) {
			return file.listFiles();
		} else {
			return null;
		}
	} //END getFiless
	
	/**
	 * <PRE>
	 * 1. 설명 : 디렉토리 생성
	 * 2. 처리내용 :
	 * 	1. 경로의 각 단계별로 없는 디렉토리를 생성한다
	 * </PRE>
	 * @param directoryPath 생성할 디렉토리 경로
	 * @return 마지막 mkdir 결과
	*/
	public static boolean makeDirectory(String directoryPath) {
		
		boolean directoryExist = false;
		if(directoryPath != null) {
			int index = -1;
			while (true) {
				// The search starts from the previous slash position; indexOf treats the initial
				// -1 as 0.
				index = directoryPath.indexOf('/', index);
				if (index < 0) {
					File file = new File(directoryPath);
					directoryExist = file.mkdir();
					break;
				}
				// The pre-increment keeps the slash in the prefix and moves the next search past
				// it. For example, "a/b/c" creates "a/", then "a/b/", then "a/b/c".
				String path = directoryPath.substring(0, ++index);
				File directory = new File(path);
				if (!directory.isDirectory()) { 
					directoryExist = directory.mkdir();
				}
			}
		}
		
		// This reflects only the last mkdir attempted, so a directory that already existed gives
		// false.
		return directoryExist;
	} //END makeDirectory
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일 uri 생성
	 * 2. 처리내용 :
	 * 	1. 경로와 파일명을 이용해서 uri를 생성한다.
	 * </PRE>
	 * @param path 파일 경로
	 * @param fileName 파일 명
	 * @return Uri or null
	*/
	public static Uri getFileUri(String path, String fileName) {
		
		Uri uri = null;
		try {
			File file = new File(path, fileName);
			uri = Uri.fromFile(file);
		} catch (Exception e) {
			// not file
		}
		return uri;
	} //END getFileUri
	
	/**
	 * <PRE>
	 * 1. 설명 : byte 데이터 파일 저장
	 * 2. 처리내용 
	 * 	1. 디렉토리 생성 후 데이터를 파일로 저장한다. (null이면 빈 파일)
	 * 3. 주의사항
	 * 	1. sd 카드가 마운트되지 않은 경우 false
	 * </PRE>
	 * @param path 디렉토리 경로
	 * @param filename 파일 명
	 * @param cont 저장할 데이터
	 * @return 저장 성공 여부
	*/
	public static boolean saveFile(String path, String filename, byte[] cont) {
		
		if (isMounted() == false) {
			return false;
		}
		try {
			// The result is ignored. An unusable directory surfaces as an exception when the
			// stream opens.
			makeDirectory(path);
			
			byte[] store = cont;
			if (cont == null) {
				// A null payload still truncates any existing file to zero bytes.
				store = new byte[0];
			}
			
			File file = new File(path, filename);
			try (OutputStream os = new FileOutputStream(file)) {
				os.write(store, 0, store.length);
				os.flush();
			}
			return true;
		} catch (Exception e) {
			// Logged at INFO, so the error shows even outside debug mode.
			UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "error : " + e );
		}
		return false;
	} //END saveFile
	
	/**
	 * <PRE>
	 * 1. 설명 : bitmap 파일 저장
	 * 2. 처리내용 
	 * 	1. 디렉토리 생성 후 bitmap을 JPEG(품질 90)으로 저장한다.
	 * 3. 주의사항
	 * 	1. sd 카드가 마운트되지 않은 경우 false
	 * </PRE>
	 * @param path 디렉토리 경로
	 * @param filename 파일 명
	 * @param bitmap 저장할 bitmap
	 * @return 저장 성공 여부
	*/
	public static boolean saveFile(String path, String filename, Bitmap bitmap) {
		
		if (isMounted() == false) {
			return false;
		}
		try {
			makeDirectory(path);
			
			File file = new File(path, filename);
			try (OutputStream os = new FileOutputStream(file)) {
				// Always JPEG at quality 90, whatever the file name's extension.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.flush();
			}
			return true;
		} catch (Exception e) {
			UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "error : " + e );
		}
		return false;
	} //END saveFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일 삭제
	 * 2. 처리내용 
	 * 	1. 디렉토리면 하위 파일을 먼저 삭제한다.
	 * 	2. 이름을 바꾼 뒤 삭제한다.
	 * </PRE>
	 * @param file 삭제할 파일 or 디렉토리
	 * @return 삭제 성공 여부
	*/
	public static boolean deleteFile(File file) {
		
		if (isMounted() == false) {
			return false;
		}
		boolean result = false;
		if (file.isDirectory()) {
			// Children are removed first because File.delete only removes an empty directory.
			File[] files = file.listFiles();
			for (File f : files)
				deleteFile(f);
		}
		// The target is the same path with the current millis appended, e.g. "a.jpg" becomes
		// "a.jpg12345".
		File newName = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(newName);
		// If the rename did not happen, newName does not exist, this returns false, and the
		// original stays.
		result = newName.delete();
		
		return result;
	} //END deleteFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일 복사
	 * 2. 처리내용 
	 * 	1. fromPath 파일의 내용을 toPath 파일로 복사한다.
	 * </PRE>
	 * @param toPath 대상 경로
	 * @param fromPath 원본 경로
	 * @return 복사 성공 여부
	*/
	public static boolean copyFile(String toPath, String fromPath) {
		
		boolean result = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			// The target is opened before the source, so a missing source still creates or
			// truncates the target.
			os = new FileOutputStream(toPath);
			is = new FileInputStream(fromPath);
			byte[] buffer = new byte[1024]; 
			int read;
			while ((read = is.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}
			result = true;
		} catch (Exception e) {
			// error
		}
		
		try {
			if (os != null) {
				os.flush();
				os.close();
			}
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			// error
		}
		
		return result;
	} //END copyFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일 이동
	 * 2. 처리내용 
	 * 	1. curPath 파일을 prePath로 복사한 뒤 curPath 파일을 삭제한다.
	 * </PRE>
	 * @param prePath 대상 경로
	 * @param curPath 원본 경로
	 * @return 복사 성공 여부
	*/
	public static boolean moveFile(String prePath, String curPath) {
		
		// The target comes first and the source second, the reverse of the usual order.
		boolean result = copyFile(prePath, curPath);
		if (result) {
			File file = new File(curPath);
			// The source is removed only after a reported copy success. The return value reflects
			// the copy, not this delete.
			file.delete();
		}
		return result;
	} //END moveFile
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일에서 bitmap 읽기
	 * 3. 주의사항
	 * 	1. sd 카드가 마운트되지 않았거나 실패한 경우 null
	 * </PRE>
	 * @param filename 파일 경로
	 * @return bitmap or null
	*/
	public static Bitmap getFileBitmap(String filename) {
		
		if (UUtil.isSdCardMounted() == false) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			// decodeFile returns null for missing or undecodable files, with no exception.
			bitmap = BitmapFactory.decodeFile(new File(filename).toString());
		} catch (Exception e) {
			// not file
		}
		return bitmap;
	} //END getFileBitmap
	
	/**
	 * <PRE>
	 * 1. 설명 : 파일에서 drawable 읽기
	 * 3. 주의사항
	 * 	1. sd 카드가 마운트되지 않았거나 bitmap이 없는 경우 null
	 * </PRE>
	 * @param res 리소스
	 * @param filename 파일 경로
	 * @return drawable or null
	*/
	public static Drawable getFileDrawable(Resources res, String filename) {
		
		if (UUtil.isSdCardMounted() == false) {
			return null;
		}
		Bitmap bitmap = getFileBitmap(filename);
		if (bitmap == null) {
			return null;
		}
		// Passing res lets the drawable scale to the screen density.
		return new BitmapDrawable(res, bitmap);
	} //END getFileDrawable

} //END class
