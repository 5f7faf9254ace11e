/*
 * Feeds small XML strings to the splitter and checks the text of each split child. Comments, text
 * and the XML declaration outside the children are dropped, self-closing elements come back as
 * start and end tags, and each child must declare the root's namespaces unless it redeclares a
 * prefix itself.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class VlbPreisreferenzSplitterTest {

    private final VlbPreisreferenzSplitter vlbPreisreferenzSplitter = new VlbPreisreferenzSplitter();

    @Test
    void splitsEachChildOfRootWithItsNestedElementsAndSkipsTextAndComments() {
        assertThat(split("<?xml version=\"1.0\"?><!-- Kopf --><r>Text<a><b>1</b><b/></a><!-- x --> mehr <c k=\"v\">2</c></r>"))
                .containsExactly("<a><b>1</b><b></b></a>", "<c k=\"v\">2</c>");
        assertThat(split("<r> <!-- leer --> </r>")).isEmpty();
    }

    @Test
    void declaresNamespacesOfRootInEachPreisreferenz() {
        // The child b redeclares prefix p, and its urn:q wins over the root's urn:p while the
        // default namespace is still copied.
        assertThat(split("<p:r xmlns:p=\"urn:p\" xmlns=\"urn:d\"><p:a>1</p:a><b xmlns:p=\"urn:q\"/></p:r>"))
                .containsExactly("<p:a xmlns:p=\"urn:p\" xmlns=\"urn:d\">1</p:a>", "<b xmlns:p=\"urn:q\" xmlns=\"urn:d\"></b>");
    }

    private List<String> split(String xml) {
        return vlbPreisreferenzSplitter.split(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
