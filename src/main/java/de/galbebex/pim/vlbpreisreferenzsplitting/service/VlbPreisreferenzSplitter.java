package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import de.galbebex.pim.vlbpreisreferenzsplitting.exception.SplittingException;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.springframework.stereotype.Service;

/**
 * Splits an original file into its price references: each child element of the root element is
 * one. The file is streamed, so only one price reference is held in memory at a time.
 */
@Service
public class VlbPreisreferenzSplitter {

    private final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
    private final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();
    private final XMLEventFactory xmlEventFactory = XMLEventFactory.newFactory();

    /**
     * The stream belongs to the caller, which closes it.
     *
     * @return the XML of each price reference in document order, without XML declaration.
     */
    public List<String> split(InputStream originalFileContent) {
        try {
            XMLEventReader reader = xmlInputFactory.createXMLEventReader(originalFileContent);
            List<String> preisreferenzXmlContents = new ArrayList<>();
            // nextTag skips the prolog up to the root's start tag: the XML declaration, comments
            // and whitespace, as the splitter test with a leading comment shows.
            StartElement root = reader.nextTag().asStartElement();
            // Below the root, every start element begins one price reference; text and comments
            // between them are skipped.
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (event.isStartElement()) {
                    // readPreisreferenz consumes a child's whole subtree, so only direct children
                    // of the root ever reach this branch. The root's end tag and the end of the
                    // document pass through without effect.
                    preisreferenzXmlContents.add(readPreisreferenz(withNamespacesOf(root, event.asStartElement()), reader));
                }
            }
            // Closing the StAX reader does not close the underlying stream, which stays with the
            // caller.
            reader.close();
            return preisreferenzXmlContents;
        } catch (XMLStreamException e) {
            throw new SplittingException(e);
        }
    }

    private String readPreisreferenz(XMLEvent startElement, XMLEventReader reader) throws XMLStreamException {
        StringWriter xml = new StringWriter();
        XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(xml);
        writer.add(startElement);
        // Depth starts at 1 for the start tag already written, and the loop stops after the
        // matching end tag. For <a><b>1</b><b/></a>, depth goes 1, 2, 2, 1, 2, 1, 0.
        for (int depth = 1; depth > 0; ) {
            XMLEvent event = reader.nextEvent();
            depth += event.isStartElement() ? 1 : event.isEndElement() ? -1 : 0;
            writer.add(event);
        }
        // No StartDocument event is written, so the result has no XML declaration. An empty
        // element comes out as a start and end pair: <b/> becomes <b></b>.
        writer.close();
        return xml.toString();
    }

    /**
     * Declares the root's namespaces on the price reference too, so its XML stands on its own.
     */
    private StartElement withNamespacesOf(StartElement root, StartElement startElement) {
        // The map is keyed by prefix, with the default namespace under "". A child's declaration
        // replaces the root's for the same prefix but keeps the root's position in the order.
        Map<String, Namespace> namespaces = new LinkedHashMap<>();
        root.getNamespaces().forEachRemaining(namespace -> namespaces.put(namespace.getPrefix(), namespace));
        startElement.getNamespaces().forEachRemaining(namespace -> namespaces.put(namespace.getPrefix(), namespace));
        return xmlEventFactory.createStartElement(startElement.getName(), startElement.getAttributes(),
                namespaces.values().iterator());
    }
}
