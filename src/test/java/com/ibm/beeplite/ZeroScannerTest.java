/*
 * Checks ZeroScanner on single elements: readTopElement must first return the element name, then
 * the reader for that element returns its fields.
 */
package com.ibm.beeplite;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Attribute values and element content read by the channel-0 parser.
 */
public class ZeroScannerTest {

    static ZeroScanner scan(String xml, String top) throws BEEPError {
        ZeroScanner scanner = new ZeroScanner(xml.getBytes());
        assertEquals(top, scanner.readTopElement());
        return scanner;
    }

    @Test
    public void readsEncodingLangContentAndFeatures() throws Exception {
        // The CDATA text comes back unchanged as _data, and encoding='base64' sets _base64 while
        // 'none' leaves it false.
        StartChannelProfile base64 = scan("<profile uri='http://x/p' encoding='base64' ><![CDATA[YWI=]]></profile>",
            "profile").readProfile(false);
        assertEquals("http://x/p", base64._uri);
        assertTrue(base64._base64);
        assertEquals("YWI=", base64._data);
        assertFalse(scan("<profile uri='http://x/p' encoding='none' />", "profile").readProfile(false)._base64);

        byte[] error = "error".getBytes();
        assertEquals(Arrays.asList(new String[] {"550", "en", "nope"}),
            Arrays.asList(scan("<error code='550' xml:lang='en'>nope</error>", "error").readCodeLangContent(error)));
        // With no xml:lang and an empty element, the array still has three slots, with nulls for
        // language and content.
        assertEquals(Arrays.asList(new String[] {"421", null, null}),
            Arrays.asList(scan("<error code='421' />", "error").readCodeLangContent(error)));

        assertEquals(Arrays.asList(new String[] {"http://localhost/svc", "a;b"}),
            Arrays.asList(scan("<bootmsg resource='http://localhost/svc' features='a;b' />", "bootmsg").readResourceFeatures()));
    }
}
