/*
 * Holds the parts of an electronic stamp: time, eseal and signer certificates, original data and
 * its mode, signature bytes, PKCS#7 text, rules and serial number. StampParser fills it from a
 * decoded stamp. createStampOriData rebuilds the '~'-delimited byte layout that
 * StampParser.toByteArrayList splits at fixed offsets, so the two must change together.
 */
package com.meltevo.eseal;

import com.meltevo.util.AlgorithmUtil;
import com.meltevo.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Date;

public class StampInfo {

	/**
	 * StampParser maps a mode byte '0' to this value and '1' to AttachMode.
	 */
	public static final int DetachMode = 0;

	public static final int AttachMode = 1;

	private Date stampDate;
	private byte derEseal[];
	private byte derSignCert[];
	private int oriMode;
	private byte oriData[];
	private byte signedData[];
	private String p7data;
	private String rules;
	private BigInteger esealSN;

	public StampInfo() {
		init();
	}

	/**
	 * Mode -1 means unset, and createStampOriData writes the attach marker for it. stampDate is
	 * not reset here.
	 */
	public void init() {
		this.signedData = null;
		this.derEseal = null;
		this.oriMode = -1;
		this.oriData = null;
		this.signedData = null;
		this.derSignCert = null;
		this.p7data = null;
		this.rules = null;
		this.esealSN = null;
	}

	public Date getStampDate() {
		return this.stampDate;
	}

	public void setStampDate(Date stampDate) {
		this.stampDate = stampDate;
	}

	public byte[] getDerEseal() {
		return this.derEseal;
	}

	public void setDerEseal(byte derEseal[]) {
		this.derEseal = derEseal;
	}

	public byte[] getDerSignCert() {
		return this.derSignCert;
	}

	public void setDerSignCert(byte derSignCert[]) {
		this.derSignCert = derSignCert;
	}

	public int getOriMode() {
		return this.oriMode;
	}

	public void setOriMode(int oriMode) {
		this.oriMode = oriMode;
	}

	public byte[] getOriData() {
		return this.oriData;
	}

	public void setOriData(byte oriData[]) {
		this.oriData = oriData;
	}

	public byte[] getSignedData() {
		return this.signedData;
	}

	public void setSignedData(byte signedData[]) {
		this.signedData = signedData;
	}

	public String getP7data() {
		return this.p7data;
	}

	public void setP7data(String p7data) {
		this.p7data = p7data;
	}

	public String getRules() {
		return this.rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public BigInteger getEsealSN() {
		return this.esealSN;
	}

	public void setEsealSN(BigInteger esealSN) {
		this.esealSN = esealSN;
	}

	/**
	 * Dumps the fields to standard output; the original data is decoded with the platform default
	 * charset.
	 */
	public void printAll() {
		System.out.println("\n*** Stamp Info ***");
		if (this.stampDate == null) {
			System.out.println("date = [null]");
		} else {
			System.out.println((new StringBuilder("date = "))
					.append(this.stampDate).toString());
		}
		System.out.println((new StringBuilder("origin data mode = "))
				.append(this.oriMode).toString());
		if (this.oriData == null) {
			System.out.println("origin data = [null]");
		} else {
			System.out.println((new StringBuilder("origin data length = "))
					.append(this.oriData.length).toString());
			System.out.println((new StringBuilder("origin data = "))
					.append(new String(this.oriData)).toString());
		}
		if (this.derEseal == null) {
			System.out.println("eseal cert = [null]");
		} else {
			System.out.println((new StringBuilder("deseal cert length = "))
					.append(this.derEseal.length).toString());
		}
		if (this.derSignCert == null) {
			System.out.println("sign cert = [null]");
		} else {
			System.out.println((new StringBuilder("sign cert length = "))
					.append(this.derSignCert.length).toString());
		}
		if (this.signedData == null) {
			System.out.println("signed data = [null]");
		} else {
			System.out.println((new StringBuilder("signed data length = "))
					.append(this.signedData.length).toString());
		}
	}

	/**
	 * Layout: '~', the mode byte, '~', the original data, '~', the GMT time, '~', the eseal
	 * digest, '~'. For n data bytes, the parser expects a 29-byte time and a 20-byte digest,
	 * giving n + 55 bytes in total.
	 */
	public byte[] createStampOriData() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		// Only DetachMode writes '0'; every other mode, including the unset -1, writes '1'.
		if (this.oriMode == DetachMode) {
			buf.write(126);
			buf.write(48);
			buf.write(126);
		} else {
			buf.write(126);
			buf.write(49);
			buf.write(126);
		}

		// oriData must be non-null, or this throws NullPointerException.
		buf.write(this.oriData, 0, this.oriData.length);


		String gmttime = TimeUtil.dateToGMTString(this.stampDate);
		buf.write(126);
		buf
				.write(gmttime.getBytes(), 0,
 gmttime.getBytes().length);
		buf.write(126);


		byte[] digest = AlgorithmUtil.disestSHA1(this.derEseal);
		buf.write(digest, 0, digest.length);
		buf.write(126);
		return buf.toByteArray();
	}

}
