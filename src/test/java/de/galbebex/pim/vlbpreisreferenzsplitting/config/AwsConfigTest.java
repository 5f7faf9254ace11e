/*
 * Builds only AwsConfig in a fresh ApplicationContextRunner context per run and checks the S3,
 * SQS, SNS and CloudWatch clients it creates under different libri.aws properties. The first test
 * expects every client to use the localstack endpoint when use-localstack is true, and the
 * EU_CENTRAL_1 region without an endpoint override when it is false. The second test expects the
 * profile credentials provider bean to be the same object the S3 client uses.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.awscore.AwsServiceClientConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

class AwsConfigTest {

    /**
     * The system properties give the SDK a region and credentials to resolve. Because the region
     * here is eu-west-1, the expected EU_CENTRAL_1 shows that the region is set explicitly instead
     * of being taken from this property.
     */
    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
            .withUserConfiguration(AwsConfig.class)
            .withSystemProperties("aws.region=eu-west-1", "aws.accessKeyId=test", "aws.secretAccessKey=test")
            .withPropertyValues("libri.aws.localstack-endpoint=http://127.0.0.1:4510", "libri.aws.aws-profile-name=vlb");

    @Test
    void pointsAllClientsAtLocalstackEndpointOrEuCentral1() {
        contextRunner.withPropertyValues("libri.aws.use-localstack=true").run(context -> {
            assertThat(configurations(context)).allSatisfy(configuration ->
                    assertThat(configuration.endpointOverride()).contains(URI.create("http://127.0.0.1:4510")));
            // With localstack no credentials provider bean may exist, so the clients have to rely
            // on the SDK's own credential resolution.
            assertThat(context).doesNotHaveBean(AwsCredentialsProvider.class);
        });
        contextRunner.withPropertyValues("libri.aws.use-localstack=false").run(context ->
                assertThat(configurations(context)).allSatisfy(configuration -> {
                    assertThat(configuration.endpointOverride()).isEmpty();
                    assertThat(configuration.region()).isEqualTo(Region.EU_CENTRAL_1);
                }));
    }

    @Test
    void usesNamedProfileWhenConfigured() {
        contextRunner.withPropertyValues("libri.aws.use-localstack=false", "libri.aws.use-aws-profile=true").run(context -> {
            assertThat(context).getBean(AwsCredentialsProvider.class).isInstanceOf(ProfileCredentialsProvider.class);
            assertThat(context.getBean(S3Client.class).serviceClientConfiguration().credentialsProvider())
                    .isSameAs(context.getBean(AwsCredentialsProvider.class));
        });
    }

    /**
     * Gathers the configuration of all four clients so that each assertion in allSatisfy covers
     * every client, not just S3.
     */
    private static AwsServiceClientConfiguration[] configurations(org.springframework.context.ApplicationContext context) {
        return new AwsServiceClientConfiguration[] {
                context.getBean(S3Client.class).serviceClientConfiguration(),
                context.getBean(SqsClient.class).serviceClientConfiguration(),
                context.getBean(SnsClient.class).serviceClientConfiguration(),
                context.getBean(CloudWatchClient.class).serviceClientConfiguration()};
    }
}
