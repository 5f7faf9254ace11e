/*
 * Publishes split XML fragments to an SQS queue, one message per fragment. publishResults cuts the
 * list into chunks of at most ten, and each chunk is sent with one batch call. Each message body
 * is JSON that joins the file metadata from FileInformationDto with one fragment. A batch with any
 * failed entry raises MessageDeliveryException. Batches already sent are not rolled back, and
 * later batches are not attempted.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.galbebex.pim.vlbpreisreferenzsplitting.dto.FileInformationDto;
import de.galbebex.pim.vlbpreisreferenzsplitting.dto.VlbPreisreferenzDto;
import de.galbebex.pim.vlbpreisreferenzsplitting.exception.ConvertException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;

@Service
public class SplittingResultPublisher {

    /**
     * SQS accepts at most ten entries in a SendMessageBatch request, so a larger chunk would be
     * rejected.
     */
    private static final int MAX_MESSAGE_COUNT_PER_BATCH = 10;

    private final SqsClient sqsClient;
    private final ObjectMapper objectMapper;
    private final String queueUrl;

    public SplittingResultPublisher(SqsClient sqsClient, ObjectMapper objectMapper,
            @Value("${libri.aws.queue-url-split-result}") String queueUrl) {
        this.sqsClient = sqsClient;
        this.objectMapper = objectMapper;
        this.queueUrl = queueUrl;
    }

    public void publishResults(FileInformationDto fileInformationDto, List<String> preisreferenzXmlContents) {
        // Partition up to the batch limit (10 messages)
        partitionToBatchLimit(preisreferenzXmlContents)
                .forEach(preisreferenzXmlContentPartition ->
                        publishResultBatch(fileInformationDto, preisreferenzXmlContentPartition)
                );
    }

    /**
     * For 23 items this yields the sublists [0,10), [10,20) and [20,23). An empty list yields no
     * partitions, so no request is sent. The sublists are views backed by the input list, so that
     * list must not be structurally changed while the batches are being published.
     */
    private static List<List<String>> partitionToBatchLimit(List<String> list) {
        List<List<String>> partitions = new ArrayList<>();
        for (int i = 0; i < list.size(); i += MAX_MESSAGE_COUNT_PER_BATCH) {
            partitions.add(list.subList(i, Math.min(i + MAX_MESSAGE_COUNT_PER_BATCH, list.size())));
        }
        return partitions;
    }

    private void publishResultBatch(FileInformationDto fileInformationDto, List<String> preisreferenzXmlContents) {
        List<SendMessageBatchRequestEntry> batchRequestEntries = createBatchRequestEntries(fileInformationDto, preisreferenzXmlContents);
        sendMessageBatch(batchRequestEntries);
    }

    private List<SendMessageBatchRequestEntry> createBatchRequestEntries(FileInformationDto fileInformationDto,
            List<String> preisreferenzXmlContents) {
        List<SendMessageBatchRequestEntry> list = new ArrayList<>();
        // Entry ids are the positions 0 to n-1 within this batch. SQS only requires ids to be
        // unique within one request, so each batch can start again at 0.
        for (int i = 0; i < preisreferenzXmlContents.size(); i++) {
            list.add(createMessageBatchEntry(fileInformationDto, preisreferenzXmlContents.get(i), i));
        }
        return list;
    }

    private void sendMessageBatch(List<SendMessageBatchRequestEntry> batchRequestEntries) {
        SendMessageBatchResponse response = sqsClient.sendMessageBatch(SendMessageBatchRequest.builder()
                .queueUrl(queueUrl)
                .entries(batchRequestEntries)
                .build());
        // A batch call can succeed overall while some entries fail, so the failed list must be
        // checked explicitly. The exception leaves the forEach in publishResults, and the
        // remaining partitions are skipped.
        if (response.hasFailed()) {
            throw new MessageDeliveryException("Some messages failed to send: " + response.failed());
        }
    }

    private SendMessageBatchRequestEntry createMessageBatchEntry(FileInformationDto fileInformationDto,
            String preisreferenzXmlContent, int messageIndex) {
        VlbPreisreferenzDto vlbPreisreferenzDto = createPreisreferenzDto(fileInformationDto, preisreferenzXmlContent);
        return SendMessageBatchRequestEntry.builder()
                .id(String.valueOf(messageIndex))
                .messageBody(toMessageBody(vlbPreisreferenzDto))
                .build();
    }

    /**
     * Every message repeats the same supplier id, original file path and delivery date, with only
     * the XML fragment varying.
     */
    private static VlbPreisreferenzDto createPreisreferenzDto(FileInformationDto fileInformationDto, String preisreferenzXmlContent) {
        return new VlbPreisreferenzDto(
                fileInformationDto.datenlieferantId(),
                fileInformationDto.filePathOriginaldatei(),
                fileInformationDto.anlieferungsdatum(),
                preisreferenzXmlContent
        );
    }

    /**
     * The JSON is pretty-printed, which makes the body larger. A serialization failure is wrapped
     * in the unchecked ConvertException.
     */
    private String toMessageBody(VlbPreisreferenzDto vlbPreisreferenzDto) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(vlbPreisreferenzDto);
        } catch (JsonProcessingException e) {
            throw new ConvertException(e);
        }
    }
}
