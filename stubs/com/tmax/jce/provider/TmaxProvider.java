/*
 * Stand-in for TmaxSoft's JCE provider (com.tmax.jce.provider.TmaxProvider), which has no public artifact.
 * It is a java.security.Provider whose "AES" cipher hands every call to the JDK's own AES cipher.
 */
package com.tmax.jce.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class TmaxProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public TmaxProvider() {
		super("TmaxProvider", "1.0", "Stand-in for TmaxSoft's JCE provider (AES through the JDK's providers)");
		putService(new Service(this, "Cipher", "AES", DelegatingAESCipher.class.getName(), null, null));
	}

	/** An AES CipherSpi that forwards to the JDK's Cipher for the same transformation. */
	public static final class DelegatingAESCipher extends CipherSpi {
		private String mode = "ECB";
		private String padding = "PKCS5Padding";
		private Cipher cipher;

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			this.mode = mode;
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			this.padding = padding;
		}

		private Cipher cipher() {
			if (cipher == null) {
				try {
					cipher = Cipher.getInstance("AES/" + mode + "/" + padding);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException("AES/" + mode + "/" + padding + " is not available", e);
				}
			}
			return cipher;
		}

		@Override
		protected int engineGetBlockSize() {
			return 16;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher().getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV() {
			return cipher().getIV();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return cipher().getParameters();
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher().init(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher().init(opmode, key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher().init(opmode, key, params, random);
		}

		@Override
		protected void engineUpdateAAD(byte[] src, int offset, int len) {
			cipher().updateAAD(src, offset, len);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			return cipher().update(input, inputOffset, inputLen);
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws ShortBufferException {
			return cipher().update(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
				throws IllegalBlockSizeException, BadPaddingException {
			return cipher().doFinal(input, inputOffset, inputLen);
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}
}
