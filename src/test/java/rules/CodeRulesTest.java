/*
 * Pins down plain value rules with fixed inputs and outputs: code-to-constant lookups, the text
 * form of ValueRange, string helpers, formatted result messages and distinguished-name helpers.
 * The tests share no state and can run in any order.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cert.model.AppKind;
import cert.model.CacheMode;
import cert.model.CertStatus;
import cert.model.ValueRange;
import pki.cert.CertHelper;
import secret.SecretOperation;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.MissingFormatArgumentException;

public class CodeRulesTest {

    @Test
    public void codesMapBackToConstants() {
        // Each lookup is checked both ways: a known code gives its constant, and an unused code
        // (2, -1, 9, 4, 1) gives null rather than throwing.
        assertSame(AppKind.MY_WEB, AppKind.fromCode(1));
        assertNull(AppKind.fromCode(2));
        assertSame(CacheMode.CACHE, CacheMode.fromCode(2));
        assertNull(CacheMode.fromCode(-1));
        assertSame(CertStatus.DELETED, CertStatus.fromCode(8));
        assertNull(CertStatus.fromCode(9));
        assertSame(SecretOperation.LOAD_SECRET, SecretOperation.fromCode(3));
        assertNull(SecretOperation.fromCode(4));
        // This is written fully qualified because cert2.ResultCode, used below, has the same
        // simple name.
        assertSame(tmc.service.ResultCode.AGENT_UNAUTHORIZED, tmc.service.ResultCode.fromCode(3004));
        assertNull(tmc.service.ResultCode.fromCode(1));
    }

    @Test
    public void valueRangeParseAndText() {
        // A null input gives null. The empty string parses to a none range and "*" to an any
        // range, and both print back exactly as they were read.
        assertNull(ValueRange.parse(null));
        assertTrue(ValueRange.parse("").isNone());
        assertEquals("", ValueRange.parse("").toString());
        assertTrue(ValueRange.parse("*").isAny());
        assertEquals("*", ValueRange.parse("*").toString());
        // A single number becomes a range whose min is 5 and whose text is "5,5", so parsing and
        // then printing does not round-trip this form.
        ValueRange single = ValueRange.parse("5");
        assertEquals(5, single.min);
        assertEquals("5,5", single.toString());
        assertEquals("2,8", ValueRange.parse("2,8").toString());
    }

    @Test
    public void stringRules() {
        // Only null and "" count as empty; a single space does not, so no trimming is done.
        assertTrue(text.StringUtils.isEmpty(null));
        assertTrue(text.StringUtils.isEmpty(""));
        assertFalse(text.StringUtils.isEmpty(" "));
        assertTrue(app.certstore.StringUtils.newUuid().matches("[0-9A-F]{32}"));
        // Fields are reversed, but a backslash-escaped comma stays inside its field ("b\,c"). A
        // trailing comma adds no empty field, so "a,b," gives "b,a".
        assertEquals("d,b\\,c,a", app.certstore.StringUtils.reverseCsv("a,b\\,c,d"));
        assertEquals("b,a", app.certstore.StringUtils.reverseCsv("a,b,"));
        // join writes each constant by its code, not its name. MY_APP gives 0 and MY_WEB gives 1,
        // the code fromCode(1) maps back, so the result is "0;1". An empty list gives "".
        assertEquals("0;1", app.certstore.StringUtils.join(Arrays.asList(AppKind.MY_APP, AppKind.MY_WEB), ";"));
        assertEquals("", app.certstore.StringUtils.join(Collections.<AppKind>emptyList(), ";"));
    }

    @Test
    public void resultCodeMessages() {
        assertTrue(cert2.ResultCode.MGW_APPLY_CERT.format("E01").endsWith("(ApplyCert: E01)"));
        // OK's message has no placeholder, so the extra argument is ignored, as String.format
        // ignores surplus arguments.
        assertEquals("成功", cert2.ResultCode.OK.format("ignored"));
        // defaultMessage fills the slot with an empty string. Calling format with no argument at
        // all throws java.util.Formatter's MissingFormatArgumentException.
        assertTrue(cert2.ResultCode.MGW_QUERY_CERT.defaultMessage().endsWith("(QueryCert: )"));
        try {
            cert2.ResultCode.MGW_APPLY_CERT.format();
            fail();
        } catch (MissingFormatArgumentException expected) {
        }
    }

    @Test
    public void distinguishedNameHelpers() {
        // CN-first input is rewritten to C, O, CN order without the spaces after commas. Input
        // that already starts with C comes back as given, with its space kept.
        assertEquals("C=TW,O=b,CN=a", CertHelper.normalizeDn("CN=a, O=b,C=TW"));
        assertEquals("C=TW, O=b", CertHelper.normalizeDn("C=TW, O=b"));
        // The CN value loses its trailing space and keeps an escaped comma. A DN with no CN gives
        // null.
        assertEquals("Test User", CertHelper.extractCommonName("O=x,CN=Test User "));
        assertEquals("a\\,b", CertHelper.extractCommonName("CN=a\\,b,O=x"));
        assertNull(CertHelper.extractCommonName("O=x"));
        // CN is dropped and the rest is ordered C, O, OU. When nothing is left, the result is ""
        // and not null.
        assertEquals("C=TW,O=c,OU=b", CertHelper.filterIssuerFields("CN=a,OU=b,O=c,C=TW"));
        assertEquals("", CertHelper.filterIssuerFields("CN=a"));
        // The key is joined with "^" to the filtered DN. "CN=a,O=c,C=TW" filters to "C=TW,O=c",
        // which gives "k1^C=TW,O=c".
        assertEquals("k1^C=TW,O=c", CertHelper.combineIssuerSubject("k1", "CN=a,O=c,C=TW"));
    }
}
