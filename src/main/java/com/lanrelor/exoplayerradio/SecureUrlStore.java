/*
 * Keeps URLs encrypted at rest in the flow_offline_secrets preferences, keyed by id. saveUrl
 * encrypts with AES-GCM under a key held in the Android Keystore and stores the IV and ciphertext
 * together. loadUrl splits them apart and decrypts them, and removeUrl deletes the entry. The key
 * under alias flow_offline_v1 is created on first use and reused afterwards, so stored values can
 * be read back only while that key entry exists.
 */
package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import kotlin.text.Charsets;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;

public final class SecureUrlStore {

   private final SharedPreferences prefs;

   public SecureUrlStore(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.prefs = context.getSharedPreferences("flow_offline_secrets", 0);
   }

   /**
    * The class-wide lock covers lookup and generation together, so two instances or threads can't
    * both find no key and generate separately. load(null) must run before the AndroidKeyStore can
    * be queried. If the alias is missing or holds something other than a secret key, a fresh AES
    * key limited to GCM without padding is generated.
    */
   private final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
      SecretKey key;
      synchronized(SecureUrlStore.class) {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         key = null;
         keyStore.load(null);
         Key existing = keyStore.getKey("flow_offline_v1", null);
         if (existing instanceof SecretKey) {
            key = (SecretKey)existing;
         }

         if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init((new KeyGenParameterSpec.Builder("flow_offline_v1", 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            key = generator.generateKey();
         }
      }

      Intrinsics.checkNotNullExpressionValue(key, "synchronized(...)");
      return key;
   }

   public final String loadUrl(String id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Intrinsics.checkNotNullParameter(id, "id");
      String stored = prefs.getString(id, null);
      if (stored != null) {
         // Base64 output never contains '.', so splitting at the first dot with limit 2 recovers
         // IV and ciphertext exactly. A value with no dot yields one part, and get(1) then throws
         // IndexOutOfBoundsException.
         List parts = kotlin.text.StringsKt.split((CharSequence)stored, new char[]{'.'}, false, 2);
         if (parts != null) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE with a 128-bit tag length; a tampered value or a different
            // key makes doFinal fail with AEADBadTagException.
            cipher.init(2, this.getOrCreateKey(), new GCMParameterSpec(128, Base64.decode((String)parts.get(0), 2)));
            byte[] plain = cipher.doFinal(Base64.decode((String)parts.get(1), 2));
            Intrinsics.checkNotNullExpressionValue(plain, "doFinal(...)");
            return new String(plain, Charsets.UTF_8);
         }
      }

      // Null means nothing is stored for the id.
      return null;
   }

   public final void removeUrl(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      // commit writes synchronously; unlike saveUrl, this method does not check its result.
      prefs.edit().remove(id).commit();
   }

   public final void saveUrl(String id, String url) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(url, "url");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Mode 1 is ENCRYPT_MODE. No IV is passed, so the provider makes a new one on each call,
      // which is read back with getIV() below. Saving again under the same id replaces the entry.
      cipher.init(1, this.getOrCreateKey());
      byte[] bytes = url.getBytes(Charsets.UTF_8);
      Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      byte[] encrypted = cipher.doFinal(bytes);
      // Stored as "<iv>.<ciphertext>", both Base64 without wrapping.
      if (!prefs.edit().putString(id, Base64.encodeToString(cipher.getIV(), 2) + "." + Base64.encodeToString(encrypted, 2)).commit()) {
         throw new IllegalStateException("Check failed.");
      }
   }
}
