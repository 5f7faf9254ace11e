/*
 * Sends one file-size value to CloudWatch as a metric. monitorFileSize has createMetricDatumFor
 * build a datum in bytes, stamped with the current time and tagged with the fixed file-size
 * dimension and an Environment dimension taken from configuration. sendMetrics then wraps that
 * datum in a request under CW_NAMESPACE and sends it through the injected client. Exceptions
 * thrown while building or sending are logged and not rethrown, so a metric failure does not
 * interrupt the caller.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.MetricDatum;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.StandardUnit;

@RequiredArgsConstructor
@Service
public class MetricService {

    private static final Logger LOG = LoggerFactory.getLogger(MetricService.class);

    public static final String CW_NAMESPACE = "Lambda/VlbPreisreferenz";

    public static final String FILE_SIZES_METRIC = "SplittingFileSize";

    /**
     * Each datum gets this dimension together with the Environment dimension, so CloudWatch
     * reports the file size once per environment.
     */
    public static final Dimension DIMENSION_FILE_SIZES = Dimension.builder()
            .name("VlbPreisreferenz")
            .value("FileSize")
            .build();

    /**
     * This value is set by field injection after construction, because the generated constructor
     * only takes the final client.
     */
    @Value("${environment}")
    private String environment;

    private final CloudWatchClient cloudWatchClient;

    /**
     * The value is recorded with unit BYTES, so callers pass the size in bytes, converted to
     * Double.
     */
    public void monitorFileSize(Double fileSize) {
        try {
            MetricDatum fileSizeMetric = createMetricDatumFor(FILE_SIZES_METRIC, DIMENSION_FILE_SIZES,
                    fileSize, StandardUnit.BYTES);
            sendMetrics(fileSizeMetric);
        } catch (Exception e) {
            LOG.error("Exception sending connection metrics", e);
        }
    }

    private MetricDatum createMetricDatumFor(String metricName, Dimension dimension, Double value, StandardUnit unit) {
        Dimension envDimension = Dimension.builder().name("Environment").value(environment).build();

        return MetricDatum.builder()
                .metricName(metricName)
                .unit(unit)
                .value(value)
                .timestamp(Instant.now())
                .dimensions(dimension, envDimension)
                .build();
    }

    /**
     * The varargs parameter lets several datums go in one PutMetricDataRequest, but
     * monitorFileSize passes only one.
     */
    private void sendMetrics(MetricDatum... metricsList) {
        PutMetricDataRequest request = PutMetricDataRequest.builder()
                .namespace(CW_NAMESPACE)
                .metricData(metricsList)
                .build();
        cloudWatchClient.putMetricData(request);
    }
}
