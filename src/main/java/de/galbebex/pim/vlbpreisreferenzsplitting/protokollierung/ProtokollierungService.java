/*
 * Serializing happens in toMessage before the publish request is built, so a protocol that cannot
 * be written as JSON ends in a ConvertException and nothing is sent to SNS. The topic is fixed at
 * construction from the libri.aws.topic-arn-verarbeitungsprotokoll property, which the function
 * test reads too to check the published topic.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.galbebex.pim.vlbpreisreferenzsplitting.exception.ConvertException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.PublishRequest;

/**
 * Publishes processing protocols as JSON to the protocol SNS topic.
 */
@Service
public class ProtokollierungService {

    private final SnsClient snsClient;
    private final ObjectMapper objectMapper;
    private final String topicArn;

    public ProtokollierungService(SnsClient snsClient, ObjectMapper objectMapper,
            @Value("${libri.aws.topic-arn-verarbeitungsprotokoll}") String topicArn) {
        this.snsClient = snsClient;
        this.objectMapper = objectMapper;
        this.topicArn = topicArn;
    }

    /**
     * Each call sends exactly one SNS message, and the publish response is not inspected, so
     * delivery is left to the SNS client and its exceptions.
     */
    public void protocolize(Verarbeitungsprotokoll verarbeitungsprotokoll) {
        snsClient.publish(PublishRequest.builder()
                .topicArn(topicArn)
                .message(toMessage(verarbeitungsprotokoll))
                .build());
    }

    private String toMessage(Verarbeitungsprotokoll verarbeitungsprotokoll) {
        try {
            return objectMapper.writeValueAsString(verarbeitungsprotokoll);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is wrapped, so callers of protocolize need no throws
            // clause and see a ConvertException instead.
            throw new ConvertException(e);
        }
    }
}
