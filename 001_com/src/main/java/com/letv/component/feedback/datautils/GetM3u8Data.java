/*
 * Reads an M3U8 playlist stream line by line and turns each line that contains "http" anywhere
 * into an M3u8Data entry, using the whole line as its URL.
 */
package com.letv.component.feedback.datautils;

import android.util.Log;

import com.letv.component.feedback.bean.M3u8Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GetM3u8Data {

	public List<M3u8Data> getDatas(InputStream m3u8result) throws IOException {
		List<M3u8Data> m3u8datas = new ArrayList<M3u8Data>();
		// Any exception while reading is swallowed, so the caller gets the entries collected up to
		// that point, which may be an empty list.
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m3u8result));
			String str = new String();
			while ((str = bufferedReader.readLine()) != null) {
				if (str.contains("http")) {
					Log.i("GetXMLSpeed result","mau8result="+str);
					// 包含http的行视为m3u8地址，新建m3u8实体
					M3u8Data m3u8data = new M3u8Data();
					m3u8data.setUrl(str);
					m3u8datas.add(m3u8data);
				}
			}
		} catch (Exception e) {
		}
		return m3u8datas;
	}

	public static void main(String[] args) {
	}
}
