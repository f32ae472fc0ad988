// Stand-in part: builds the self-signed X.509 certificates that the Android key store (and the
// Auth0 tenant stand-in's HTTPS) would hold, with a small DER encoder written from X.509 (JDK only).
package stubs.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.security.auth.x500.X500Principal;

public final class SelfSignedCertificate {

    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String SUBJECT_ALT_NAME = "2.5.29.17";

    private SelfSignedCertificate() {}

    /**
     * A v3 certificate of keys.getPublic(), signed SHA256withRSA with keys.getPrivate(); ipAddress
     * (4 bytes, may be null) goes into a subjectAltName so TLS clients accept it for that address.
     */
    public static X509Certificate create(KeyPair keys, X500Principal subject, BigInteger serial,
                                         Date notBefore, Date notAfter, byte[] ipAddress) throws GeneralSecurityException {
        byte[] algorithm = seq(oid(SHA256_WITH_RSA), new byte[]{0x05, 0x00});
        byte[] extensions = ipAddress == null ? new byte[0]
                : tlv(0xA3, seq(seq(oid(SUBJECT_ALT_NAME), tlv(0x04, seq(tlv(0x87, ipAddress))))));
        byte[] tbs = seq(tlv(0xA0, tlv(0x02, new byte[]{2})), tlv(0x02, serial.toByteArray()), algorithm,
                subject.getEncoded(), seq(time(notBefore), time(notAfter)), subject.getEncoded(),
                keys.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] der = seq(tbs, algorithm, tlv(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** UTCTime for 1950-2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5). */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(utc ? 0x17 : 0x18, format.format(date).getBytes());
    }

    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            int shift = 63 - Long.numberOfLeadingZeros(value | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                out.write((int) ((value >> s) & 0x7F) | 0x80);
            }
            out.write((int) (value & 0x7F));
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] seq(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return tlv(0x30, out.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.writeBytes(content);
        return out.toByteArray();
    }
}
