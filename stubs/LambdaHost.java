/*
 * Stand-in for the AWS Lambda host, not Lambda itself: it invokes the function's handler the way
 * Lambda does, with one warm FunctionInvoker for all given event files.
 *
 * Run: java -cp "target/classes:$(cat target/classpath.txt)" stubs/LambdaHost.java EVENT.json...
 * Settings can be passed as -D options; exits non-zero when any invocation failed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.cloud.function.adapter.aws.FunctionInvoker;

public class LambdaHost {

    public static void main(String[] args) throws Exception {
        // What Lambda's environment gives a function, where not already set.
        setDefault("MAIN_CLASS", "MAIN_CLASS", "de.galbebex.pim.vlbpreisreferenzsplitting.Application");
        setDefault("aws.region", "AWS_REGION", "eu-central-1");
        setDefault("aws.accessKeyId", "AWS_ACCESS_KEY_ID", "test");
        setDefault("aws.secretAccessKey", "AWS_SECRET_ACCESS_KEY", "test");

        FunctionInvoker invoker = new FunctionInvoker();
        boolean failed = false;
        for (String file : args) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = Files.newInputStream(Path.of(file))) {
                // Lambda always passes a Context here; this stub passes null.
                invoker.handleRequest(in, out, null);
                System.out.println(file + " -> " + out);
            } catch (Exception e) {
                failed = true;
                System.out.println(file + " -> FAILED " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        System.exit(failed ? 1 : 0);
    }

    private static void setDefault(String property, String environmentVariable, String value) {
        if (System.getenv(environmentVariable) == null) {
            System.getProperties().putIfAbsent(property, value);
        }
    }
}
