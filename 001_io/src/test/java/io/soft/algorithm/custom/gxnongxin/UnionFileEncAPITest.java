/*
 * Tests UnionFileEncAPI's calls that turn a plain file into a cipher file and back, along with its
 * key generation and CMB-named SM2 calls. Inputs are random binary files in a temporary folder,
 * and outputs are compared byte for byte with the source. The calls return 0 on success and -1 on
 * refusal, and the tests check that a refused call creates no output file. The encrypt-and-sign
 * calls report a failed verification or a malformed cipher file partly by printing to standard
 * output, so captureOut swaps System.out for a buffer while the call runs.
 */
package io.soft.algorithm.custom.gxnongxin;

import io.soft.algorithm.api.SM2;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UnionFileEncAPITest {

    /**
     * A 16-byte key in hex, passed with keyMode 2, where the caller supplies the key.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UnionFileEncAPI api = new UnionFileEncAPI();

    /** Binary data; 5000 bytes are 10000 hex characters, more than the 4096 the calls cut into. */
    private File plainFile(int length) throws Exception {
        byte[] data = new byte[length];
        // Seeding Random with the length gives the same bytes for a given size on every run.
        new Random(length).nextBytes(data);
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    private File file(String name) {
        // Names a file in the temporary folder without creating it, so a test can check whether a
        // call produced it.
        return new File(folder.getRoot(), name);
    }

    private static String captureOut(Runnable run) {
        // System.out is shared by the whole process; the finally restores the old stream even if
        // the call throws, and the buffer is read only after that.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void fileRoundTrip() throws Exception {
        // 5000 bytes are not a whole number of 16-byte blocks and need padding, while 4096 are, so
        // the runs with padding off use the aligned file.
        File plain = plainFile(5000);
        File aligned = plainFile(4096);
        for (int algorithmID = 0; algorithmID <= 1; algorithmID++) {
            for (int paddingFlag = 0; paddingFlag <= 1; paddingFlag++) {
                File source = paddingFlag == 0 ? aligned : plain;
                File cipher = file("c" + algorithmID + paddingFlag);
                File back = file("p" + algorithmID + paddingFlag);
                // An empty IV on encryption and a null IV on decryption are paired here, and both
                // mean no IV.
                assertEquals(0, api.unionEncryptFile(source.getPath(), cipher.getPath(), 2, "S", KEY, paddingFlag,
                        algorithmID, ""));
                assertEquals(0, api.unionDecryptFile(cipher.getPath(), back.getPath(), KEY, "S", paddingFlag,
                        algorithmID, null));
                String what = "algorithmID " + algorithmID + ", paddingFlag " + paddingFlag;
                assertArrayEquals(what, Files.readAllBytes(source.toPath()), Files.readAllBytes(back.toPath()));
            }
        }
        // CBC with a given IV, which decryption needs again
        String iv = "0f0e0d0c0b0a09080706050403020100";
        // The return codes are not checked here; only the recovered content is compared.
        api.unionEncryptFile(plain.getPath(), file("civ").getPath(), 2, "S", KEY, 1, 1, iv);
        api.unionDecryptFile(file("civ").getPath(), file("piv").getPath(), KEY, "S", 1, 1, iv);
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(file("piv").toPath()));
    }

    @Test
    public void fileRefusals() throws Exception {
        File plain = plainFile(100);
        // Each call below returns -1: keyType A, an empty key, keyMode 1, algorithm ID 2, and
        // keyType D on decryption.
        assertEquals(-1, api.unionEncryptFile(plain.getPath(), file("a").getPath(), 2, "A", KEY, 1, 0, null));
        assertEquals(-1, api.unionEncryptFile(plain.getPath(), file("b").getPath(), 2, "S", "", 1, 0, null));
        assertEquals(-1, api.unionEncryptFile(plain.getPath(), file("c").getPath(), 1, "S", KEY, 1, 0, null));
        assertEquals(-1, api.unionEncryptFile(plain.getPath(), file("d").getPath(), 2, "S", KEY, 1, 2, null));
        assertEquals(-1, api.unionDecryptFile(plain.getPath(), file("e").getPath(), KEY, "D", 1, 0, null));
        // keyMode 0 would encrypt under keys that are never handed back
        assertEquals(-1, api.unionEncryptFile(plain.getPath(), file("g").getPath(), 0, "S", null, 1, 0, null));
        // None of the refused calls may leave an output file behind.
        for (String name : new String[]{"a", "b", "c", "d", "e", "g"}) {
            assertFalse(name, file(name).exists());
        }
        // unaligned data without padding
        try {
            // A 100-byte file is not block aligned, and with padding off it throws instead of
            // returning -1.
            api.unionEncryptFile(plain.getPath(), file("f").getPath(), 2, "S", KEY, 0, 0, null);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void encryptAndSignFileRoundTrip() throws Exception {
        // Two separate pairs: one signs and verifies, the other encrypts on the way in and
        // decrypts on the way out.
        SM2 sign = SM2.newInstance();
        SM2 enc = SM2.newInstance();
        File plain = plainFile(5000);
        byte[] data = Files.readAllBytes(plain.toPath());
        for (int mode = 0; mode <= 1; mode++) {
            for (String signFlag : new String[]{"Y", "N"}) {
                int algorithmID = mode;
                File cipher = file("c" + algorithmID + signFlag);
                File back = file("p" + algorithmID + signFlag);
                // keyMode 0 is accepted here, unlike with unionEncryptFile, because decryption
                // succeeds without the key being passed back.
                assertEquals(0, api.unionEncryptAndSignFileWithKeyByPK(plain.getPath(), cipher.getPath(),
                        sign.getPrivateKey(), enc.getPublicKey(), 1, 0, "S", null, signFlag, "", "03", "", 1, algorithmID, ""));
                // The cipher file is ASCII text with "|"-separated fields: three when signed and
                // two when not.
                String text = new String(Files.readAllBytes(cipher.toPath()), StandardCharsets.US_ASCII);
                assertEquals(signFlag.equals("Y") ? 3 : 2, text.split("\\|").length);
                // A one-element array lets the lambda store the return code; it starts at -2 so
                // the check below fails if the lambda never assigned it.
                int[] code = {-2};
                String out = captureOut(() -> code[0] = api.unionDecryptAndSignFileWithKeyByPK(cipher.getPath(),
                        back.getPath(), signFlag, sign.getPublicKey(), enc.getPrivateKey(), 1, null, "03", "|", 1,
                        algorithmID, null));
                assertArrayEquals(data, Files.readAllBytes(back.toPath()));
                // Success is judged both by the printed output, which must lack the
                // verification-failure text, and by the return code.
                assertFalse(out, out.contains("验签失败"));
                assertEquals(0, code[0]);
            }
        }
        // keyMode 2, a separator of one's own, a user ID and no padding
        File aligned = plainFile(4096);
        // Here the key is passed for keyMode 2, with a user ID and "#" as separator, and
        // decryption must repeat both the user ID and the separator.
        api.unionEncryptAndSignFileWithKeyByPK(aligned.getPath(), file("cs").getPath(), sign.getPrivateKey(),
                enc.getPublicKey(), 1, 2, "S", KEY, "Y", "alice", "03", "#", 0, 1, null);
        api.unionDecryptAndSignFileWithKeyByPK(file("cs").getPath(), file("ps").getPath(), "Y", sign.getPublicKey(),
                enc.getPrivateKey(), 1, "alice", "03", "#", 0, 1, null);
        assertArrayEquals(Files.readAllBytes(aligned.toPath()), Files.readAllBytes(file("ps").toPath()));
    }

    @Test
    public void encryptAndSignFileRefusals() throws Exception {
        SM2 sign = SM2.newInstance();
        SM2 enc = SM2.newInstance();
        File plain = plainFile(300);
        File cipher = file("c");
        // Signed with no user ID, so verifying with user ID bob later checks something different.
        api.unionEncryptAndSignFileWithKeyByPK(plain.getPath(), cipher.getPath(), sign.getPrivateKey(),
                enc.getPublicKey(), 1, 0, "S", null, "Y", null, "03", null, 1, 0, null);
        // a signature that does not verify: another signer's key, or another user ID
        int[] code = {-2};
        // Verifying against an unrelated public key prints the failure text and returns -1.
        String out = captureOut(() -> code[0] = api.unionDecryptAndSignFileWithKeyByPK(cipher.getPath(),
                file("p").getPath(), "Y", SM2.newInstance().getPublicKey(), enc.getPrivateKey(), 1, null, "03", null,
                1, 0, null));
        assertTrue(out, out.contains("验签失败"));
        assertEquals(-1, code[0]);
        out = captureOut(() -> api.unionDecryptAndSignFileWithKeyByPK(cipher.getPath(), file("p").getPath(),
                "Y", sign.getPublicKey(), enc.getPrivateKey(), 1, "bob", "03", null, 1, 0, null));
        assertTrue(out, out.contains("验签失败"));
        // a cipher file without its separators
        File broken = folder.newFile();
        Files.write(broken.toPath(), "00112233".getBytes(StandardCharsets.US_ASCII));
        out = captureOut(() -> api.unionDecryptAndSignFileWithKeyByPK(broken.getPath(), file("q").getPath(),
                "N", null, enc.getPrivateKey(), 1, null, null, null, 1, 0, null));
        assertTrue(out, out.contains("密文文件数据格式不对"));
        assertEquals(0, file("q").length());
        // algFlag other than 1, keyType other than S, keyMode 2 without key
        assertEquals(-1, api.unionEncryptAndSignFileWithKeyByPK(plain.getPath(), file("x").getPath(),
                sign.getPrivateKey(), enc.getPublicKey(), 2, 0, "S", null, "Y", null, "03", null, 1, 0, null));
        assertEquals(-1, api.unionEncryptAndSignFileWithKeyByPK(plain.getPath(), file("x").getPath(),
                sign.getPrivateKey(), enc.getPublicKey(), 1, 0, "D", null, "Y", null, "03", null, 1, 0, null));
        assertEquals(-1, api.unionEncryptAndSignFileWithKeyByPK(plain.getPath(), file("x").getPath(),
                sign.getPrivateKey(), enc.getPublicKey(), 1, 2, "S", "", "Y", null, "03", null, 1, 0, null));
        assertFalse(file("x").exists());
    }

    @Test
    public void keysAndCmbSm2Calls() throws Exception {
        // With 1 and 256 the call returns a 64-byte public key (two 32-byte coordinates, no
        // prefix) and a 32-byte private key; with 2, 2048 and exponent 010001 it reports success
        // 0.
        KeyContainer key = api.unionGenerateKey(1, 256, null);
        assertEquals(1, key.getSuccess());
        assertEquals(64, key.getPkValue().length);
        assertEquals(32, key.getVkValue().length);
        assertEquals(0, api.unionGenerateKey(2, 2048, "010001").getSuccess());

        // CMBSM2KeyGen keeps the 0x04 uncompressed prefix on the public key, so copyOfRange drops
        // it for the calls that take the 64-byte form.
        Map<String, byte[]> pair = api.CMBSM2KeyGen();
        byte[] publicKey = pair.get("publickey");
        byte[] privateKey = pair.get("privatekey");
        assertEquals(65, publicKey.length);
        assertEquals(0x04, publicKey[0]);
        assertEquals(32, privateKey.length);
        byte[] rawPublicKey = Arrays.copyOfRange(publicKey, 1, 65);

        byte[] msg = "CMB message".getBytes(StandardCharsets.UTF_8);
        byte[] userID = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        // The signature is r and s as two 32-byte values, and it verifies both through
        // CMBSM2VerifyWithSM3 and through an SM2 instance built from the raw public key alone.
        byte[] rs = api.CMBSM2SignWithSM3(privateKey, msg, userID);
        assertEquals(64, rs.length);
        assertTrue(api.CMBSM2VerifyWithSM3(rawPublicKey, msg, rs, userID));
        assertTrue(SM2.newInstance(rawPublicKey, null).verify(rs, msg));
        try {
            // A failed verification throws instead of returning false.
            api.CMBSM2VerifyWithSM3(rawPublicKey, "other".getBytes(StandardCharsets.UTF_8), rs, userID);
            fail();
        } catch (AlgorithmCallingException expected) {
        }

        // C1||C3||C2 with a 65-byte C1, made by BouncyCastle's SM2Engine
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        // The cipher text is built independently with BouncyCastle from the full 65-byte public
        // key, so the test shows CMBSM2Decrypt accepts that layout.
        ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(x9.getCurve().decodePoint(publicKey), domain), new SecureRandom()));
        byte[] cipherText = engine.processBlock(msg, 0, msg.length);
        assertArrayEquals(msg, api.CMBSM2Decrypt(privateKey, cipherText));
    }
}
