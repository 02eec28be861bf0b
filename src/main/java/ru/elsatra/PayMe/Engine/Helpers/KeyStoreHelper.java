/*
 * Protects strings such as a token with an RSA key pair held in the Android keystore.
 * createKeyInThread makes the pair for an alias once. encryptString encrypts with the pair's
 * public key and Base64-encodes the result, and decryptString reverses this with the private key.
 * The keystore is loaded in the constructor and shared by every call, so a key must exist for an
 * alias before anything is encrypted or decrypted with it. Failures come back as an empty string,
 * with a toast for an empty input or a failed decryption.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    /**
     * Stays null if loading fails in the constructor; later calls then fail inside their own try
     * blocks and end in an empty string.
     */
    private KeyStore keyStore = null;
    String TAG = "KeyStoreHelper";
    private Context mContext;
    private static boolean alias_exist;

    public KeyStoreHelper(Context context) {
        mContext = context;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {}
    }

    /**
     * Runs synchronously on the calling thread; below API 18 no key is created.
     */
    public void createKeyInThread(String alias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            createNewKeys(alias);
        }
    }

    private void createNewKeys(String alias){
        try {
            Log.d(TAG, "createNewKeys");
            // An existing alias is kept, so repeated calls reuse the same pair and earlier
            // ciphertext stays decryptable.
            if (!keyStore.containsAlias(alias)){
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now for one year, with a fixed subject
                // and serial number 1.
                end.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(alias).setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime()).build();
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
                alias_exist= true;
            } else {
                alias_exist = true;
            }
        } catch (Exception e) {}
    }

    /**
     * Below API 18 it returns "" without encrypting.
     */
    public String encryptString(String plaintext, String alias){
        final String[] encrypt = {""};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            encrypt[0] = encryptStr(plaintext, alias);
        }
        return encrypt[0];
    }

    public String encryptStr(String encryptStr, String alias){
        String cipherText = "";
        try {
            // getEntry returns null for an unknown alias, so the dereference below throws; the
            // exception is logged and "" is returned.
            KeyStore.PrivateKeyEntry sk = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            RSAPublicKey pk = (RSAPublicKey) sk.getCertificate().getPublicKey();

            // The key is looked up before this check, so an empty input with a missing key returns
            // "" without showing the toast.
            if(encryptStr.isEmpty()){
                Toast.makeText(mContext, "Ошибка с пустым токеном.",Toast.LENGTH_LONG).show();
                return "";
            } else {
                // PKCS#1 v1.5 RSA encrypts a single block, so the UTF-8 bytes must be at least 11
                // bytes shorter than the key modulus; longer input throws and gives "".
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.ENCRYPT_MODE, pk);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(encryptStr.getBytes("UTF-8"));
                // Closing the CipherOutputStream runs the final cipher step, which writes the RSA
                // block; the buffer is read only after this.
                cipherOutputStream.close();

                byte[] vals = outputStream.toByteArray();
                cipherText = Base64.encodeToString(vals, Base64.DEFAULT);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return cipherText;
    }

    public String decryptString(String cipherText, String alias){
        String decryptedStr;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            // No provider is named for decryption, so the platform default is used, while
            // encryption names one explicitly.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Reads one byte at a time until -1; a single RSA block keeps this list small.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            decryptedStr =  new String(bytes, 0, bytes.length, "UTF-8");

        } catch (Exception e) {
            // A wrong alias, malformed Base64 or mismatched key all end here: a toast is shown and
            // the empty string is returned.
            Toast.makeText(mContext, "Ошибка с расшифровкой токена.",Toast.LENGTH_LONG).show();
            decryptedStr = "";
        }
        return decryptedStr;
    }
}
