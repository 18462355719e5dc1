/*
 * Reads an entire stream into a String with the named charset, 1024 characters at a time.
 */
package com.brinenix.hf.cet.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtil {
    /**
     * 将输入流转成字符串
     */
    public static String inputStream2String(InputStream inputStream, String encoding) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuffer buffer = new StringBuffer();
        char [] temp = new char[1024];
        int i = 0;
        // Appends only the i characters actually read in each pass and stops when read returns -1
        // at end of stream; closing the BufferedReader also closes the caller's stream.
        while ((i = bufferedReader.read(temp, 0, 1024)) != -1){
            buffer.append(temp, 0, i);
        }
        bufferedReader.close();
        inputStreamReader.close();
        return buffer.toString();
    }
}
