// Stand-in for the device's AndroidKeyStore (its secure hardware): a JCA provider of that name with a
// KeyStore, an EC KeyPairGenerator that takes a KeyGenParameterSpec, and a KeyFactory that gives the
// key's KeyInfo. Keys live in memory and are reported as held in the trusted environment, with the
// user-authentication settings of their spec. Each key's certificate carries the spec's attestation
// challenge and is signed by an in-memory attestation key; without a challenge it is self-signed.
// Whoever plays the OS (a test, the start) calls install().
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    // Only EC is registered here, while the platform AndroidKeyStore also generates RSA and other
    // key types.
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  private class Entry(val key: PrivateKey, val chain: Array<X509Certificate>, val spec: KeyGenParameterSpec)

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.let { arrayOf<Certificate>(*it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases() = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.chain?.first()?.notBefore
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
    /**
     * The platform AndroidKeyStore accepts imported keys and certificate entries, but this stub
     * refuses every import.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Keys are generated inside the keystore")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Keys are generated inside the keystore")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("Keys are generated inside the keystore")
    override fun engineStore(stream: java.io.OutputStream, password: CharArray?) = throw UnsupportedOperationException("The keystore is not exported")
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      val pair = KeyPairGenerator.getInstance("EC").apply {
        // The spec's key size is ignored, so without an explicit curve this stub always makes a
        // P-256 key, while the platform picks the curve from the key size.
        initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
      }.generateKeyPair()
      val challenge = spec.attestationChallenge
      val chain = if (challenge == null) {
        arrayOf(certificate(spec.certificateSubject, pair.public, spec.certificateSubject, pair.private, null))
      } else {
        arrayOf(certificate(spec.certificateSubject, pair.public, attestationRoot.subjectX500Principal, attestationKey.private, challenge), attestationRoot)
      }
      entries[spec.keystoreAlias] = Entry(pair.private, chain, spec)
      return pair
    }
  }

  class Factory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val (alias, entry) = entries.entries.firstOrNull { it.value.key == key }?.toPair() ?: throw InvalidKeySpecException("Not an AndroidKeyStore key")
      if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo is available")
      val spec = entry.spec
      return keySpec.cast(
        KeyInfo(
          alias, true, KeyProperties.ORIGIN_GENERATED, (entry.chain.first().publicKey as ECPublicKey).params.curve.field.fieldSize,
          spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd, spec.purposes,
          spec.encryptionPaddings, spec.signaturePaddings, if (spec.isDigestsSpecified) spec.digests else arrayOf(), spec.blockModes,
          spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
          spec.isUserAuthenticationRequired, spec.isUserAuthenticationValidWhileOnBody, spec.isUnlockedDeviceRequired,
          spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired,
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
        ),
      )!!
    }

    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw InvalidKeySpecException("Keys are generated inside the keystore")
    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw InvalidKeySpecException("Keys are generated inside the keystore")
    override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException("Keys are generated inside the keystore")
  }

  companion object {
    private val entries = ConcurrentHashMap<String, Entry>()
    private val attestationKey: KeyPair by lazy {
      KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }
    private val attestationRoot: X509Certificate by lazy {
      val name = X500Principal("CN=AndroidKeyStore stand-in attestation")
      certificate(name, attestationKey.public, name, attestationKey.private, null)
    }

    /** The Android key attestation extension. */
    private val keyDescription = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

    private fun certificate(subject: X500Principal, key: PublicKey, issuer: X500Principal, signer: PrivateKey, challenge: ByteArray?): X509Certificate {
      // The spec's certificate serial number and validity dates are ignored, unlike the platform,
      // which writes them into the certificate. Here the serial is the nanosecond clock, and
      // validity runs from one minute ago for ten years.
      val builder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), Date(System.currentTimeMillis() - 60_000), Date(System.currentTimeMillis() + 3_650L * 86_400_000), subject, key)
      if (challenge != null) {
        // KeyDescription: versions and security levels (1 = trusted environment), the challenge, an
        // empty unique id and empty software- and hardware-enforced authorization lists.
        val level = ASN1Enumerated(1)
        val fields = arrayOf<ASN1Encodable>(ASN1Integer(300), level, ASN1Integer(300), level, DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence())
        builder.addExtension(keyDescription, false, DERSequence(fields))
      }
      return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }

    @JvmStatic
    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
