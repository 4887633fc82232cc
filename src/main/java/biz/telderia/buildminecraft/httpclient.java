/*
 * Blocking HTTP and HTTPS helpers that send one request and return the whole response body as a
 * single string. Each method opens its own connection with the shared 30-second connect and read
 * timeout, writes any request body first, then reads the response line by line and joins the lines
 * with no separator. If an exception is thrown, the finally block closes whatever reader or stream
 * was opened, and the IOException still reaches the caller.
 */
package biz.telderia.buildminecraft;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class httpclient {

    // Constants
    // connect and read timeout
    public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds

    /**
     * Plain GET to any URL the platform opens as an HttpURLConnection. The InputStreamReader is
     * given no charset, so the body is decoded with the platform default.
     */
    public static String executeHttpGet(String url) throws IOException {
        BufferedReader in = null;
        try {
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(HTTP_TIMEOUT);
            urlConnection.setConnectTimeout(HTTP_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // The status code is read but not checked. For an error status getInputStream throws,
            // so callers get an IOException instead of the error page body.
            urlConnection.getResponseCode();
            in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

            // The reader is closed here and again in finally. Closing an already closed
            // BufferedReader does nothing, and the finally close covers an exception thrown
            // partway through reading.
            in.close();

            String result = stringBuilder.toString();
            urlConnection.disconnect();
            return result;

        }             finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * GET over HTTPS only: a URL that opens a non-HTTPS connection fails the cast with
     * ClassCastException. When token is non-null it is sent as the Client-ID request header; a
     * null token sends no header.
     */
    public static String executeHttpsGet(String url,String token) throws IOException {
        BufferedReader in = null;
        try {

            HttpsURLConnection urlConnection;
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(HTTP_TIMEOUT);
            urlConnection.setConnectTimeout(HTTP_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            if (token!=null)
                urlConnection.setRequestProperty ("Client-ID", token);

            urlConnection.connect();
            urlConnection.getResponseCode();
            in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

            in.close();

            String result = stringBuilder.toString();
            urlConnection.disconnect();
            return result;

        }   finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * POSTs json as a UTF-8 request body over HTTPS and returns the response body. The URL must be
     * HTTPS for the cast to succeed.
     */
    public static String executeHttpsPost(String url,String json) throws IOException {
        BufferedReader in = null;
        try {

        HttpsURLConnection httpcon;

        httpcon = (HttpsURLConnection) new URL(url).openConnection();
        httpcon.setReadTimeout(HTTP_TIMEOUT);
        httpcon.setConnectTimeout(HTTP_TIMEOUT);
        httpcon.setRequestMethod("POST");
        httpcon.setDoInput(true);
        httpcon.setDoOutput(true);

        // getOutputStream already opens the connection, so the body is written before connect(),
        // which then does nothing. Closing the writer ends the body before the response is read.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpcon.getOutputStream(), "utf-8"));
        writer.write(json);
        writer.close();

        httpcon.connect();

        // As in the GET methods, an error status surfaces as an IOException from getInputStream.
        httpcon.getResponseCode();
        in = new BufferedReader(
                new InputStreamReader(httpcon.getInputStream()));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        while ((line = in.readLine()) != null) {
            stringBuilder.append(line);
        }

        in.close();

        String result = stringBuilder.toString();
        return result;

    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

    /**
     * Uploads the file dirPath/filePath as a multipart/form-data POST over HTTPS. It sends the
     * text fields token, item, submit (always "1") and action (the submit argument), plus order
     * when it is non-null. token, item and submit must be non-null because writeBytes dereferences
     * them. filePath is also sent as the fileToUpload header and as the file part's filename.
     */
    public static String executeHttpsPostFile(String urlTo, File dirPath, String filePath, String token, final String item, final String submit, final String order) throws IOException {
        BufferedReader in = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        try {

            // Each part starts with two hyphens, the boundary and CRLF, then its headers, a blank
            // line and the value. The body ends with the boundary followed by two more hyphens.
            // The boundary must not occur inside any field value or inside the file bytes.
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary =  "***687123980982389612***";


            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1024*1024;

            File f = new File(dirPath, filePath);
            // The file is opened before the connection, so a missing file throws
            // FileNotFoundException before any network request is made.
            fileInputStream = new FileInputStream(f);
            HttpsURLConnection httpcon;

            httpcon = (HttpsURLConnection) new URL(urlTo).openConnection();
            httpcon.setReadTimeout(HTTP_TIMEOUT);
            httpcon.setConnectTimeout(HTTP_TIMEOUT);
            httpcon.setRequestMethod("POST");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);

        // don't use a cached copy.
                       httpcon.setUseCaches(false);

        httpcon.setRequestProperty("Connection", "Keep-Alive");
        httpcon.setRequestProperty("ENCTYPE", "multipart/form-data");
                       httpcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                       httpcon.setRequestProperty("fileToUpload", filePath);


        outputStream = new DataOutputStream( httpcon.getOutputStream() );
        // writeBytes keeps only the low eight bits of each char. Field values therefore go out as
        // one byte per char, and non-ASCII text is not UTF-8 encoded.
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"token\"" + lineEnd);
        outputStream.writeBytes(lineEnd);
        outputStream.writeBytes(token);
        outputStream.writeBytes(lineEnd);

        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"item\"" + lineEnd);
        outputStream.writeBytes(lineEnd);
        outputStream.writeBytes(item);
        outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"submit\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("1");
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"action\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(submit);
            outputStream.writeBytes(lineEnd);

        if (order!=null) {
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"order\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(order);
            outputStream.writeBytes(lineEnd);
        }

        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\";filename=\"" + filePath +"\"" + lineEnd);
        outputStream.writeBytes(lineEnd);

                      // Chunk size comes from available() and is capped at 1 MiB (1024*1024). For
                      // a 3 MiB file, three 1 MiB chunks are read and written; then available()
                      // returns 0, a read of length 0 returns 0 and the loop ends. An empty file
                      // writes no bytes at all.
                      bytesAvailable = fileInputStream.available();
                      bufferSize = Math.min(bytesAvailable, maxBufferSize);
                      buffer = new byte[bufferSize];

                     // read file and write it into form...
                      bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                      while (bytesRead > 0) {
                          outputStream.write(buffer, 0, bufferSize);
                          bytesAvailable = fileInputStream.available();
                           bufferSize = Math.min(bytesAvailable, maxBufferSize);
                          bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                       }

         // The CRLF ends the file part, and the boundary with trailing hyphens closes the whole
         // multipart body.
         outputStream.writeBytes(lineEnd);
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            httpcon.connect();
            httpcon.getResponseCode();
            in = new BufferedReader(
                    new InputStreamReader(httpcon.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

            in.close();
            outputStream.flush();
            outputStream.close();
            fileInputStream.close();

            String result = stringBuilder.toString();
            return result;


        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // a failed upload leaves neither the file nor the request stream open
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unlike the other closes, a failure here is not caught and propagates to the caller.
            if (fileInputStream != null) fileInputStream.close();
        }
    }
}
