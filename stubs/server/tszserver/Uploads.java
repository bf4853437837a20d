package tszserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Uploaded files: kept in memory and served back by GET at files/<id>.<ext>. */
public class Uploads {

    private final Map<String, byte[]> files = new HashMap<>();
    private final TszServer server;
    private long nextId = 1;

    Uploads(TszServer s) {
        server = s;
        // UPLOAD_FILE: one part "file" -> {id, url}
        s.on("Upload/web/upload_file.do", r -> {
            if (r.files.isEmpty()) throw new TszServer.Fail(100020, "没有上传文件");
            return keep(r.files.get(0));
        });
        // UPLOAD_MORE_FILE: parts "files" -> [{id, url}] in upload order
        s.on("Upload/ticket_upload/batch_upload_file.do", r -> {
            if (r.files.isEmpty()) throw new TszServer.Fail(100020, "没有上传文件");
            List<Object> out = new ArrayList<>();
            for (Req.Upload u : r.files) out.add(keep(u));
            return out;
        });
    }

    private Map<String, Object> keep(Req.Upload u) {
        long id = nextId++;
        String name = u.filename();
        int dot = name.lastIndexOf('.');
        String file = id + (dot >= 0 ? name.substring(dot).toLowerCase() : "");
        files.put(file, u.data());
        return Json.obj("id", id, "url", server.baseUrl() + "files/" + file);
    }

    /** Serves GET files/<name> (uploads) and www/<name> (pages in the data folder); false for other paths. */
    boolean serve(String path, HttpExchange ex) throws IOException {
        byte[] data = null;
        if (path.startsWith("www/")) {
            Path www = server.dataDir.resolve("www").toAbsolutePath().normalize();
            Path f = server.dataDir.resolve(path).toAbsolutePath().normalize();
            if (f.startsWith(www) && Files.isRegularFile(f)) data = Files.readAllBytes(f);
        } else if (path.startsWith("files/")) {
            synchronized (server) {
                data = files.get(path.substring(6));
            }
        } else {
            return false;
        }
        if (data == null) {
            TszServer.send(ex, 404, "text/plain", new byte[0]);
        } else {
            String ext = path.substring(path.lastIndexOf('.') + 1);
            String type = switch (ext) {
                case "png" -> "image/png";
                case "jpg", "jpeg" -> "image/jpeg";
                case "gif" -> "image/gif";
                case "webp" -> "image/webp";
                case "html" -> "text/html;charset=UTF-8";
                default -> "application/octet-stream";
            };
            TszServer.send(ex, 200, type, data);
        }
        return true;
    }
}
