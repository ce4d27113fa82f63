package app.util;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/** Certificate with a shared encoding. */
public class EncodedCertificate extends BaseCertificate {

	public final byte[] encoded;
	public int hash = -1;

	public EncodedCertificate(X509Certificate cert, byte[] encoded) {
		super(cert);
		this.encoded = encoded;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof EncodedCertificate)) {
			return false;
		}
		return Arrays.equals(this.getEncoded(), ((EncodedCertificate) other).getEncoded());
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public int hashCode() {
		// The hash is computed lazily; -1 marks it as not yet computed.
		if (hash == -1) {
			hash = Arrays.hashCode(getEncoded());
		}
		return hash;
	}

}
