/*
 * Checks the shared string, encoding, flag, network, time, condition and command helpers on fixed
 * inputs. Each test calls the helpers directly and compares exact results, pinning edge cases such
 * as empty fields, strict comparisons, unknown placeholders and output larger than a pipe.
 */
package com.brirevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.xmlparser.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundationRulesTest {

    @Test
    void splitDropsEmptyFieldsUnlessALimitIsGiven() {
        // every separator character splits, empty fields go: no address for an empty cc list
        assertArrayEquals(new String[] {"item", "temp1"}, StringUtils.split("item temp1", " ,"));
        // The doubled and trailing commas make empty fields, which are dropped, leaving two
        // addresses.
        assertArrayEquals(new String[] {"a@x", "b@y"}, StringUtils.split("a@x,,b@y,", ","));
        assertEquals(0, StringUtils.split("", ",").length);
        // Empty and null input both give an empty array, not null.
        assertEquals(0, StringUtils.split(null, ",").length);
        assertArrayEquals(new String[] {"x", "y"}, StringUtils.split("x.y", "."));
        // with a limit the delimiter is literal, empty fields stay and the last piece keeps the rest
        assertArrayEquals(new String[] {"key", "a=b"}, StringUtils.split("key=a=b", "=", 2));
        assertArrayEquals(new String[] {"key", ""}, StringUtils.split("key=", "=", 2));
        // Limit -1 keeps every empty field: the leading one and both after the final newlines.
        assertArrayEquals(new String[] {"", "a", "", ""}, StringUtils.split("\na\n\n", "\n", -1));
    }

    @Test
    void findWordPositionCountsWordsFromTopOrBottom() {
        // From the top, positions are zero-based over words split on space, comma or semicolon:
        // word 1 of "ab, cd" is cd at offset 4.
        assertEquals(4, StringUtils.findWordPosition("ab, cd", " ,;", 1, true));
        assertEquals(0, StringUtils.findWordPosition("ab, cd", " ,;", 0, true));
        assertEquals(-1, StringUtils.findWordPosition("ab, cd", " ,;", 2, true));
        // From the bottom of "ab, cd ef", position 2 gives ef at 7 and 3 gives cd at 4; 5 yields
        // -1.
        assertEquals(7, StringUtils.findWordPosition("ab, cd ef", " ,;", 2, false));
        assertEquals(4, StringUtils.findWordPosition("ab, cd ef", " ,;", 3, false));
        assertEquals(-1, StringUtils.findWordPosition("ab, cd ef", " ,;", 5, false));
    }

    @Test
    void base64RoundTripsTextAndBytes() {
        String text = "<Data>caf\u00e9 \u20ac</Data>";
        assertEquals(text, Base64Codec.decode(Base64Codec.encode(text)));
        // Including 0 and 0xff checks that both ends of the byte range survive the round trip.
        byte[] data = {0, (byte) 0xff, 0x50, 0x4b, 3, 4};
        assertArrayEquals(data, Base64Codec.decodeBytes(Base64Codec.encode(data)));
        assertEquals("PDx4Pj4=", Base64Codec.encode("<<x>>"));
    }

    @Test
    void booleanParserReadsTextAndIntegerFlags() {
        for (String yes : Arrays.asList("1", "true", "YES", " True "))
            assertTrue(BooleanParser.parse(yes), yes);
        // 2 is false although nonzero, so text is not read as a number; empty text and null are
        // false too.
        for (String no : Arrays.asList("0", "false", "no", "", "2", null))
            assertFalse(BooleanParser.parse(no), String.valueOf(no));
        assertTrue(BooleanParser.fromInteger(3));
        assertFalse(BooleanParser.fromInteger(0));
        assertFalse(BooleanParser.fromInteger(null));
        assertEquals("1", BooleanParser.toFlag(true));
        assertEquals("0", BooleanParser.toFlag(null));
    }

    @Test
    void hostExpanderExpandsRangesNetworksAndLists() {
        assertEquals(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3"), HostExpander.expand("127.0.0.1-127.0.0.3"));
        assertEquals(List.of("10.0.0.254", "10.0.0.255", "10.0.1.0"), HostExpander.expand("10.0.0.254-10.0.1.0"));
        assertEquals(List.of("10.1.1.8", "10.1.1.9"), HostExpander.expand("10.1.1.8-9"));
        // A /30 block has four addresses; .6 lies in the block starting at .4, and the list
        // includes the block's first and last address.
        assertEquals(List.of("192.168.5.4", "192.168.5.5", "192.168.5.6", "192.168.5.7"), HostExpander.expand("192.168.5.6/30"));
        assertEquals(List.of("127.0.0.1", "my-host", "10.0.0.1"), HostExpander.expand("127.0.0.1, my-host,10.0.0.1"));
        assertEquals("255.255.0.0", HostExpander.calculateSubnetMask("172.16.4.1"));
        assertEquals("192.168.1.0", HostExpander.calculateSubnetAddress("192.168.1.77", "255.255.255.0"));
        assertFalse(HostExpander.isIPv4Address("256.1.1.1"));
    }

    @Test
    void timesConditionsAndPlaceholders() throws Exception {
        assertEquals("01:30", TimeUtil.formatSeconds(5400));
        assertNull(TimeUtil.parseTimeString(" "));
        // greater and less than are strict for numbers as they are for strings
        for (String op : new String[] {"GT", "LT"}) {
            FieldCondition condition = new FieldCondition(new Document("<ConditionPart><FieldName>n</FieldName><FieldType>Number</FieldType>"
                    + "<FieldCondition>" + op + "</FieldCondition><FieldValue>5</FieldValue></ConditionPart>"), null);
            // A value equal to the limit matches neither GT nor LT, giving empty text.
            assertEquals("", condition.matchCondition("5"), op);
            // A match reads name:value:operator:limit followed by " ; ", numbers written as
            // doubles, e.g. n:6.0:GT:5.0 ; for 6 against GT 5.
            assertEquals("n:" + (op.equals("GT") ? "6.0" : "4.0") + ":" + op + ":5.0 ; ", condition.matchCondition(op.equals("GT") ? "6" : "4"));
        }
        // an unknown placeholder met twice is passed over, the known one after it is expanded
        assertEquals("@X@ @X@ v", ParameterMaps.expandPlaceholders(new HashMap<String, String>(Map.of("K", "v")), "@X@ @X@ @K@"));
        assertEquals(Boolean.TRUE, ParameterMaps.sameParameters(null, null));
    }

    @Test
    void aCommandWithMoreOutputThanAPipeHoldsIsRunToItsEnd(@TempDir Path dir) throws Exception {
        String out = dir.resolve("out.txt").toString();
        // seq 1 20000 writes 108,894 bytes; the preemptive 20 second limit fails the test if the
        // run stalls instead of finishing with exit code 0.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> CommandRunner.runCommand("seq 1 20000", out, null)));
        // Both final lines must be in the file, so the output reached it in full.
        assertTrue(Files.readString(Path.of(out)).endsWith("\n19999\n20000\n"));
    }
}
