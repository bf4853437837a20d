package com.quatanor.tsz.app.netreq;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uploads files together with form fields as one multipart/form-data POST and hands the answer,
 * parsed as a JSON object, to the listener. Fields are written first, then each file as a part
 * named by its FileModel.field, in list order (the server answers the uploaded URLs in that
 * order).
 */
public class MultipartJSONObjectRequest extends Request<JSONObject> {

    /**
     * One file part: the form field it is sent under ("file" for single uploads, "files" for
     * several) and the local path it is read from.
     */
    public static class FileModel {
        private final String field;
        private final String path;

        public FileModel(String field, String path) {
            this.field = field;
            this.path = path;
        }
    }

    private static final String LINE_END = "\r\n";

    private final Map<String, String> params;
    private final List<FileModel> files;
    private final Response.Listener<JSONObject> listener;
    private final String boundary = "----TszBoundary" + UUID.randomUUID().toString().replace("-", "");

    public MultipartJSONObjectRequest(String url, Map<String, String> params, List<FileModel> files,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.files = files;
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(out, "--" + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(out, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            if (files != null) {
                for (FileModel model : files) {
                    File file = new File(model.path);
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, "--" + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + model.field
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + (type == null ? "application/octet-stream" : type)
                            + LINE_END + LINE_END);
                    copy(file, out);
                    write(out, LINE_END);
                }
            }
            write(out, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // A file that cannot be read fails the request instead of sending a partial body.
            throw new AuthFailureError("cannot read upload file: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return JSONObjectRequest.parseJSONObject(response);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static void copy(File file, ByteArrayOutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
