// Stand-in for PassGuard's secure keyboard edit field (not served): an EditText whose typed text is
// the secret. The soft keyboard of the device stands in for the secure keyboard. The ciphertext is
// base64(RSA-OAEP-SHA256(aesKey)) + ":" + base64(iv || AES-128-GCM(text, aad = cipherKey)).
package cn.passguard;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class PassGuardEdit extends EditText {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String license;

    private String cipherKey;
    private String publicKey;
    private int maxLength;
    private String inputRegex;
    private String matchRegex;

    public PassGuardEdit(Context context) {
        super(context);
    }

    public PassGuardEdit(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public static void setLicense(String license) {
        PassGuardEdit.license = license;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setClip(boolean clip) {
        // The device keyboard has no such option.
    }

    public void setButtonPress(boolean buttonPress) {
        // The device keyboard has no such option.
    }

    public void setButtonPressAnim(boolean buttonPressAnim) {
        // The device keyboard has no such option.
    }

    public void setWatchOutside(boolean watchOutside) {
        // The device keyboard has no such option.
    }

    public void useNumberPad(boolean numberPad) {
        // The device keyboard has no such option.
    }

    public void setInputRegex(String inputRegex) {
        this.inputRegex = inputRegex;
    }

    public void setMatchRegex(String matchRegex) {
        this.matchRegex = matchRegex;
    }

    public boolean checkMatch() {
        return matchRegex == null || Pattern.compile(matchRegex).matcher(getText().toString()).matches();
    }

    /** Applies the per-character regex and the length limit as input filters, and masks the text. */
    public void initPassGuardKeyBoard() {
        List<InputFilter> filters = new ArrayList<>();
        if (inputRegex != null) {
            Pattern pattern = Pattern.compile(inputRegex);
            filters.add((source, start, end, dest, destinationStart, destinationEnd) -> {
                StringBuilder kept = new StringBuilder();
                for (int index = start; index < end; index++) {
                    if (pattern.matcher(String.valueOf(source.charAt(index))).matches()) {
                        kept.append(source.charAt(index));
                    }
                }
                return kept.length() == end - start ? null : kept;
            });
        }
        if (maxLength > 0) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        setFilters(filters.toArray(new InputFilter[0]));
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void StartPassGuardKeyBoard() {
        requestFocus();
        inputMethodManager().showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void StopPassGuardKeyBoard() {
        inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    public void clear() {
        setText("");
    }

    public int getLength() {
        return length();
    }

    /** Lowercase hex MD5 of the input, or "" when nothing was typed (Kotlin: psdEditText.md5). */
    public String getMd5() {
        String text = getText().toString();
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public String getRSAAESCiphertext() {
        try {
            return encrypt(getText().toString(), publicKey, cipherKey);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static String encrypt(String plainText, String publicKeyBase64, String cipherKey)
            throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey aesKey = keyGenerator.generateKey();
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        aes.updateAAD(cipherKey.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = aes.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] ivAndSealed = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, ivAndSealed, 0, iv.length);
        System.arraycopy(sealed, 0, ivAndSealed, iv.length, sealed.length);

        PublicKey rsaKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(wrappedKey) + ":" + encoder.encodeToString(ivAndSealed);
    }
}
