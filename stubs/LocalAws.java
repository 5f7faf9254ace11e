/*
 * Stand-in for the AWS services at the localstack endpoint, not AWS itself: it answers only the
 * calls this function makes (S3 HeadObject and GetObject, SQS SendMessageBatch, SNS Publish,
 * CloudWatch PutMetricData) from what it received, and prints one JSON line per call to stdout.
 *
 * Run: java -cp "$(cat target/classpath.txt)" stubs/LocalAws.java PORT DATA_DIR
 * S3 objects are read from DATA_DIR/s3/{bucket}/{key}.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalAws {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The service is read from the credential scope of the Authorization header and the signature
     * is never checked, unlike AWS, which rejects requests whose SigV4 signature does not verify.
     */
    private static final Pattern SERVICE = Pattern.compile("Credential=[^/]+/[^/]+/[^/]+/([^/]+)/");
    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        dataDir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LocalAws::handle);
        server.start();
        System.err.println("LocalAws listening on 127.0.0.1:" + args[0] + ", data in " + dataDir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher service = SERVICE.matcher(authorization == null ? "" : authorization);
            String name = service.find() ? service.group(1) : "";
            switch (name) {
                case "s3" -> s3(exchange);
                case "sqs" -> sqs(exchange);
                case "sns", "monitoring" -> query(exchange, name);
                default -> send(exchange, 400, "text/plain", "Unknown service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void s3(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Only path-style addresses with the bucket as the first path segment are understood here,
        // while S3 also accepts the bucket in the host name.
        String[] bucketAndKey = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        if (bucketAndKey.length < 2 || !(method.equals("HEAD") || method.equals("GET"))) {
            send(exchange, 400, "text/plain", "Unsupported S3 call");
            return;
        }
        Path file = dataDir.resolve("s3").resolve(bucketAndKey[0]).resolve(bucketAndKey[1]).normalize();
        boolean found = file.startsWith(dataDir.resolve("s3").normalize()) && Files.isRegularFile(file);
        int status = found ? 200 : 404;
        print(line("s3", method.equals("HEAD") ? "HeadObject" : "GetObject", "bucket", bucketAndKey[0],
                "key", bucketAndKey[1], "status", status));
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(found ? Files.size(file) : 0));
            exchange.sendResponseHeaders(status, -1);
        } else if (found) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        } else {
            send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                    + "</Message><Key>" + bucketAndKey[1] + "</Key></Error>");
        }
    }

    private static void sqs(HttpExchange exchange) throws Exception {
        if (!"AmazonSQS.SendMessageBatch".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            send(exchange, 400, "application/x-amz-json-1.0", "{\"__type\":\"InvalidAction\"}");
            return;
        }
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        List<Map<String, Object>> successful = new ArrayList<>();
        // Every entry is reported successful, with no limit on the number of entries and no check
        // that the queue exists, unlike SQS, which rejects batches of more than ten entries and
        // unknown queues.
        for (JsonNode entry : request.path("Entries")) {
            String body = entry.path("MessageBody").asText();
            print(line("sqs", "SendMessageBatch", "queueUrl", request.path("QueueUrl").asText(),
                    "id", entry.path("Id").asText(), "body", body));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
            successful.add(Map.of("Id", entry.path("Id").asText(), "MessageId", UUID.randomUUID().toString(),
                    "MD5OfMessageBody", HexFormat.of().formatHex(md5)));
        }
        send(exchange, 200, "application/x-amz-json-1.0", JSON.writeValueAsString(Map.of("Successful", successful)));
    }

    /**
     * SNS and CloudWatch speak the query protocol: a form body with Action= and XML answers.
     */
    private static void query(HttpExchange exchange, String service) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        String action = form.getOrDefault("Action", "");
        // Any TopicArn is accepted here, whereas SNS answers a topic that does not exist with a
        // NotFound error.
        if (service.equals("sns") && action.equals("Publish")) {
            print(line("sns", action, "topicArn", form.get("TopicArn"), "message", form.get("Message")));
            answer(exchange, action, "http://sns.amazonaws.com/doc/2010-03-31/",
                    "<PublishResult><MessageId>" + UUID.randomUUID() + "</MessageId></PublishResult>");
        } else if (service.equals("monitoring") && action.equals("PutMetricData")) {
            for (int i = 1; form.containsKey("MetricData.member." + i + ".MetricName"); i++) {
                String datum = "MetricData.member." + i + ".";
                Map<String, String> dimensions = new LinkedHashMap<>();
                for (int j = 1; form.containsKey(datum + "Dimensions.member." + j + ".Name"); j++) {
                    dimensions.put(form.get(datum + "Dimensions.member." + j + ".Name"),
                            form.get(datum + "Dimensions.member." + j + ".Value"));
                }
                print(line("cloudwatch", action, "namespace", form.get("Namespace"), "metricName",
                        form.get(datum + "MetricName"), "value", Double.valueOf(form.get(datum + "Value")),
                        "unit", form.get(datum + "Unit"), "dimensions", dimensions));
            }
            answer(exchange, action, "http://monitoring.amazonaws.com/doc/2010-08-01/", "");
        } else {
            send(exchange, 400, "text/xml", "<ErrorResponse><Error><Code>InvalidAction</Code></Error></ErrorResponse>");
        }
    }

    private static void answer(HttpExchange exchange, String action, String namespace, String result) throws IOException {
        send(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + namespace + "\">" + result
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>");
    }

    private static Map<String, Object> line(String service, String action, Object... namesAndValues) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("service", service);
        line.put("action", action);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            line.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return line;
    }

    private static synchronized void print(Map<String, Object> line) throws IOException {
        System.out.println(JSON.writeValueAsString(line));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
