/*
 * Runs the Lambda function inside a full Spring Boot context whose S3, SQS, SNS and CloudWatch
 * clients are Mockito mocks, so every AWS effect shows up as a recorded call. Each test serves an
 * original file through originalHolds, passes an SQS event built by event to apply, and then
 * checks the calls on the mocks. The calls checked are batches on the result queue, the file-size
 * metric, protocol messages on SNS, and which calls never happen when input is bad. setUp gives
 * each test a head size of 2048 bytes and a batch response without failures, and single tests
 * override these.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.services.lambda.runtime.events.SQSBatchResponse;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.galbebex.pim.vlbpreisreferenzsplitting.exception.ConvertException;
import de.galbebex.pim.vlbpreisreferenzsplitting.exception.InvalidLambdaBatchSizeException;
import de.galbebex.pim.vlbpreisreferenzsplitting.exception.SplittingException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.http.AbortableInputStream;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.MetricDatum;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.StandardUnit;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;

@SpringBootTest
class VlbPreisreferenzFunctionTest {

    /**
     * The only valid record body used here. Its three fields come back renamed in both queue
     * messages and protocol context: lieferantenId as datenlieferantId, dateinameS3 as
     * filePathOriginaldatei, eingangsdatum as anlieferungsdatum.
     */
    private static final String BODY =
            "{\"lieferantenId\": \"4711\", \"dateinameS3\": \"eingang/preise.xml\", \"eingangsdatum\": \"2024-01-05T08:30:00\"}";

    /**
     * The mocks replace the client beans in the context, so the function gets them injected. Calls
     * that are not stubbed return Mockito defaults, such as null, instead of reaching AWS.
     */
    @MockitoBean
    private S3Client s3Client;
    @MockitoBean
    private SqsClient sqsClient;
    @MockitoBean
    private SnsClient snsClient;
    @MockitoBean
    private CloudWatchClient cloudWatchClient;

    @Autowired
    private VlbPreisreferenzFunction vlbPreisreferenzFunction;
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Read from the same properties the function uses, so the assertions follow the configuration
     * instead of repeating its values.
     */
    @Value("${libri.aws.queue-url-split-result}")
    private String queueUrl;
    @Value("${libri.aws.topic-arn-verarbeitungsprotokoll}")
    private String topicArn;
    @Value("${environment}")
    private String environment;

    @BeforeEach
    void setUp() {
        // This 2048 is the value the metric test expects as 2048.0 bytes, so the metric is taken
        // from the head response, not from the streamed content.
        when(s3Client.headObject(any(HeadObjectRequest.class))).thenReturn(HeadObjectResponse.builder().contentLength(2048L).build());
        // A response without failed entries; protocolizesFailedSqsBatchEntry swaps in one that
        // reports entry 0 as failed.
        when(sqsClient.sendMessageBatch(any(SendMessageBatchRequest.class))).thenReturn(SendMessageBatchResponse.builder().build());
    }

    @Test
    void splitsOriginalAndPublishesPreisreferenzenInBatchesOfTen() throws Exception {
        // Twelve self-closing references joined by newlines; the splitter skips that text, so
        // exactly 12 messages are expected, split 10 plus 2 into two batches.
        originalHolds("<Preisreferenzen>" + IntStream.range(0, 12).mapToObj(i -> "<Preisreferenz nr=\"" + i + "\"/>")
                .collect(Collectors.joining("\n")) + "</Preisreferenzen>");

        SQSBatchResponse response = vlbPreisreferenzFunction.apply(event(BODY));

        assertThat(response.getBatchItemFailures()).isEmpty();
        ArgumentCaptor<SendMessageBatchRequest> batches = ArgumentCaptor.forClass(SendMessageBatchRequest.class);
        verify(sqsClient, times(2)).sendMessageBatch(batches.capture());
        // Entry ids restart at "0" in each batch, so references 10 and 11 travel as ids "0" and
        // "1" of the second batch.
        assertThat(batches.getAllValues()).allSatisfy(batch -> assertThat(batch.queueUrl()).isEqualTo(queueUrl))
                .extracting(batch -> batch.entries().stream().map(SendMessageBatchRequestEntry::id).toList())
                .containsExactly(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), List.of("0", "1"));
        List<String> bodies = batches.getAllValues().stream().flatMap(batch -> batch.entries().stream())
                .map(SendMessageBatchRequestEntry::messageBody).toList();
        // The first body must match byte for byte. The date gains ".000" milliseconds, the empty
        // element comes back as a start and end tag, and the newlines are swapped for the platform
        // separator because Jackson's default pretty printer indents with it.
        assertThat(bodies.get(0)).isEqualTo("""
                {
                  "datenlieferantId" : "4711",
                  "filePathOriginaldatei" : "eingang/preise.xml",
                  "anlieferungsdatum" : "2024-01-05T08:30:00.000",
                  "vlbPreisreferenzXml" : "<Preisreferenz nr=\\"0\\"></Preisreferenz>"
                }""".replace("\n", System.lineSeparator()));
        // Covers all twelve bodies across both batches, in document order.
        assertThat(bodies).extracting(body -> objectMapper.readTree(body).path("vlbPreisreferenzXml").asText())
                .containsExactlyElementsOf(IntStream.range(0, 12)
                        .mapToObj(i -> "<Preisreferenz nr=\"" + i + "\"></Preisreferenz>").toList());
        verify(snsClient, never()).publish(any(PublishRequest.class));
    }

    @Test
    void sendsOriginalFileSizeAsMetricAndSplitsEvenWhenCloudWatchFails() {
        originalHolds("<Preisreferenzen><Preisreferenz/></Preisreferenzen>");
        // A failing metric call must not stop the split, as the batch sent at the end of the test
        // proves.
        when(cloudWatchClient.putMetricData(any(PutMetricDataRequest.class))).thenThrow(new IllegalStateException("CloudWatch down"));

        vlbPreisreferenzFunction.apply(event(BODY));

        ArgumentCaptor<PutMetricDataRequest> request = ArgumentCaptor.forClass(PutMetricDataRequest.class);
        verify(cloudWatchClient).putMetricData(request.capture());
        assertThat(request.getValue().namespace()).isEqualTo("Lambda/VlbPreisreferenz");
        MetricDatum datum = request.getValue().metricData().get(0);
        assertThat(datum.metricName()).isEqualTo("SplittingFileSize");
        assertThat(datum.value()).isEqualTo(2048.0);
        assertThat(datum.unit()).isEqualTo(StandardUnit.BYTES);
        // Order matters here: the FileSize dimension comes before Environment.
        assertThat(datum.dimensions()).containsExactly(
                Dimension.builder().name("VlbPreisreferenz").value("FileSize").build(),
                Dimension.builder().name("Environment").value(environment).build());
        verify(sqsClient).sendMessageBatch(any(SendMessageBatchRequest.class));
    }

    @Test
    void protocolizesFailedSplitAndRethrows() throws Exception {
        // The unclosed Preisreferenz start tag meets the root's end tag, so the XML reader fails
        // and the splitter throws SplittingException.
        originalHolds("<Preisreferenzen><Preisreferenz></Preisreferenzen>");

        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event(BODY))).isInstanceOf(SplittingException.class);

        ArgumentCaptor<PublishRequest> publish = ArgumentCaptor.forClass(PublishRequest.class);
        verify(snsClient).publish(publish.capture());
        assertThat(publish.getValue().topicArn()).isEqualTo(topicArn);
        JsonNode protokoll = objectMapper.readTree(publish.getValue().message());
        assertThat(protokoll.at("/protokollMeldung/code").asText()).isEqualTo("VLBPREISREFERENZ-0001");
        assertThat(protokoll.at("/protokollMeldung/dateiverarbeitungStatus").asText()).isEqualTo("FEHLER");
        // isKlaerfall must be a JSON boolean, not the string "false", so both type and value are
        // checked.
        assertThat(protokoll.at("/protokollMeldung/isKlaerfall").isBoolean()).isTrue();
        assertThat(protokoll.at("/protokollMeldung/isKlaerfall").asBoolean()).isFalse();
        assertThat(protokoll.at("/anlieferungsContext/datenlieferantId").asText()).isEqualTo("4711");
        assertThat(protokoll.at("/anlieferungsContext/filePathOriginaldatei").asText()).isEqualTo("eingang/preise.xml");
        // Unlike the queue body, the protocol keeps the delivery date without milliseconds.
        assertThat(protokoll.at("/anlieferungsContext/anlieferungsdatum").asText()).isEqualTo("2024-01-05T08:30:00");
        // Nothing is sent when the split fails, so no partial set of references reaches the queue.
        verify(sqsClient, never()).sendMessageBatch(any(SendMessageBatchRequest.class));
    }

    @Test
    void protocolizesFailedSqsBatchEntry() {
        originalHolds("<Preisreferenzen><Preisreferenz/></Preisreferenzen>");
        // A single failed entry is enough to fail the whole invocation with
        // MessageDeliveryException and to publish a protocol.
        when(sqsClient.sendMessageBatch(any(SendMessageBatchRequest.class))).thenReturn(SendMessageBatchResponse.builder()
                .failed(BatchResultErrorEntry.builder().id("0").code("InternalError").build()).build());

        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event(BODY))).isInstanceOf(MessageDeliveryException.class);

        verify(snsClient).publish(any(PublishRequest.class));
    }

    @Test
    void failsBeforeSplittingWhenOriginalIsMissing() {
        when(s3Client.headObject(any(HeadObjectRequest.class))).thenThrow(NoSuchKeyException.builder().message("missing").build());

        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event(BODY))).isInstanceOf(NoSuchKeyException.class);

        // The missing original is found by the head request before any download, and this failure
        // publishes no protocol.
        verify(s3Client, never()).getObject(any(GetObjectRequest.class));
        verify(snsClient, never()).publish(any(PublishRequest.class));
    }

    @Test
    void rejectsMalformedEvents() {
        String message = VlbPreisreferenzFunction.ErrorMessages.INVALID_LAMBDA_BATCH_SIZE;
        // An event without records and one with two records fail with the same message; a non-JSON
        // body fails while converting. None of the three reaches S3.
        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event()))
                .isInstanceOf(InvalidLambdaBatchSizeException.class).hasMessage(message);
        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event(BODY, BODY)))
                .isInstanceOf(InvalidLambdaBatchSizeException.class).hasMessage(message);
        assertThatThrownBy(() -> vlbPreisreferenzFunction.apply(event("kein JSON")))
                .isInstanceOf(ConvertException.class);
        verify(s3Client, never()).headObject(any(HeadObjectRequest.class));

        originalHolds("<Preisreferenzen><Preisreferenz/></Preisreferenzen>");
        // A blank first record next to a valid one passes the size check and is processed like a
        // single record, so exactly one batch is expected.
        vlbPreisreferenzFunction.apply(event(" ", BODY));
        verify(sqsClient).sendMessageBatch(any(SendMessageBatchRequest.class));
    }

    private void originalHolds(String xml) {
        // thenReturn hands out the same stream instance on every getObject call, so the original
        // can be read only once per test.
        when(s3Client.getObject(any(GetObjectRequest.class))).thenReturn(new ResponseInputStream<>(GetObjectResponse.builder().build(),
                AbortableInputStream.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
    }

    private static SQSEvent event(String... bodies) {
        SQSEvent event = new SQSEvent();
        // Only the body is set on each message; with no bodies the event gets an empty record
        // list.
        event.setRecords(Arrays.stream(bodies).map(body -> {
            SQSEvent.SQSMessage message = new SQSEvent.SQSMessage();
            message.setBody(body);
            return message;
        }).toList());
        return event;
    }
}
