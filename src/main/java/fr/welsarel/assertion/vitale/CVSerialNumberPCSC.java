package fr.welsarel.assertion.vitale;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Reads the Vitale card serial over PC/SC in three exchanges: locate the data zone, read and check
 * the control word, then read and decode the serial.
 */
public class CVSerialNumberPCSC {
	/*
	 * Déroulement : 
	 * - vérifier qu'il y a une carte dans le lecteur via le CardTerminal pcs/c - si
	 * ok, se connecter à la carte - envoyer les traitements de lecture du numéro
	 * de série de la carte vitale - fermer la connexion - ressortir avec le serial
	 * 
	 * 
	 * Ce traitement ne nécessite pas la librairie JNA mica.
	 */

	public static final byte[] initMessageCarteVitale = new byte[] { (byte) 0xBC, (byte) 0xC0, 0x00, 0x00, 0x08 };

	/**
	 * Returns the serial as 20 decimal digits. Returns null when no card is present, when the
	 * control word forbids reading, or when any step fails.
	 */
	public static String getNumSerieCarteVitale(CardTerminal terminal) {
		byte[] byteEncodedSerial;
		byte[] serialCheckMessageData = null;
		int SerialAddress, SerialCheckMsgAddr, IlkAddress;
		Card card = null;
		CardChannel channel = null;

		try {
			if (terminal.isCardPresent()) {
				// connection à la carte
				card = terminal.connect("T=0");
				// Exclusive access keeps other clients out of the three exchanges. The finally
				// block releases it and disconnects without reset, also on the early returns;
				// without exclusive access the card is disconnected at once.
				try {
					card.beginExclusive();
				} catch (CardException e) {
					card.disconnect(false);
					throw e;
				}
				channel = card.getBasicChannel();

				try {
					// recherche de l'adresse de la zone de données
					byte[] ansInit = getMessageAns(channel, initMessageCarteVitale);

					// A null answer means getMessageAns failed, and the method falls through to
					// return null.
					if (ansInit instanceof byte[]) {
						// Bytes 2 and 3 form a big-endian address. For example, 0x01, 0x80 gives
						// 384: serial 376, check word 344, and the serial read starts at 368.
						int ansInitData = (((ansInit[2] & 0xff) << 8) + (ansInit[3] & 0xff));
						IlkAddress = ansInitData - 8 - 80;
						SerialAddress = ansInitData - 8;
						SerialCheckMsgAddr = ansInitData - 8 - 32;

						// vérification de la validité de la carte en vérifiant le checkcode
						byte[] serialCheckCommand = getSerialCheckMessage(SerialCheckMsgAddr);
						serialCheckMessageData = getMessageAns(channel, serialCheckCommand);

						// If this read failed, the array is null, indexing throws, and the outer
						// catch returns null.
						byte serialInfo = serialCheckMessageData[0];
						serialInfo &= 0xFF;
						// Either of the two top bits set in the first check byte stops the read.
						if ((serialInfo & 0xC0) != 0) {
							// Serial check control : FORBIDDEN
							// retour serial null immédiat
							return null;
						} else {
							// Serial check control = OK

							// lecture du serial de la cv
							// constitution message de lecture
							byte[] serialCommand = getSerialMessage(SerialAddress - 8);
							byteEncodedSerial = getMessageAns(channel, serialCommand);

							if (!(byteEncodedSerial instanceof byte[])) {
								return null;
							} else {
								// décodage du serial
								return decodeDataString(byteEncodedSerial, serialCheckMessageData);
							}
						}
					} // compteur non null

				}// try sur getMessageAns

				catch (CardException e) { // erreur envoi APDU
					e.printStackTrace();
				}

				finally {
					card.endExclusive();
					card.disconnect(false);
				}

			} // if card is present

		} // try 1er
		catch (Exception e)

		{
			return null;

		} // catch global
		return null;
	}

	/**
	 * The first two check bytes, big-endian, give the configuration word; the low four bits of the
	 * second byte give the nibble. For example, 0x3F, 0xB9 gives 0x3FB9 and 9.
	 */
	public static String decodeDataString(byte[] serialRawData, byte[] serialConfData) {
		char configWord = (char) (((serialConfData[0] & 0xff) << 8) + (serialConfData[1] & 0xff));
		char configNibble = (char) ((serialConfData[1] & 0xff) & 0xF);
		return computeSerialFromRawData(serialRawData, configWord, configNibble);
	}

	/**
	 * Same decoding as decodeDataString, with one ASCII byte per digit.
	 */
	public static byte[] decodeDataByte(byte[] serialRawData, byte[] serialConfData) {
		String chaineRetour;
		byte[] serialByte;
		char[] serialCharArr;

		char configWord = (char) (((serialConfData[0] & 0xff) << 8) + (serialConfData[1] & 0xff));
		char configNibble = (char) ((serialConfData[1] & 0xff) & 0xF);

		chaineRetour = computeSerialFromRawData(serialRawData, configWord, configNibble);

		serialByte = new byte[chaineRetour.length()];

		serialCharArr = chaineRetour.toCharArray();

		for (int i = 0; i < serialCharArr.length; i++) {
			serialByte[i] = (byte) (serialCharArr[i] & 0xff);
		}

		return serialByte;
	}

	/**
	 * Only the first four answer bytes are used, and they hold the value five bits to the left.
	 * Each output byte takes the low five bits of one byte and the top three of the next. The top
	 * byte keeps only bit 5.
	 */
	public static String computeSerialFromRawData(byte[] adpuAns, int configWord, int configNibble) {
		byte[] computedSerialData = new byte[5];
		String serial;
		int index = 0;

		computedSerialData[0] = (byte) ((adpuAns[0] & 0x20) >> 5);

		computedSerialData[1] = (byte) ((adpuAns[0] & 0x1f) * 8);
		computedSerialData[1] |= (adpuAns[1] & 0xe0) >> 5;

		computedSerialData[2] = (byte) ((adpuAns[1] & 0x1f) * 8);
		computedSerialData[2] |= (adpuAns[2] & 0xe0) >> 5;

		index = (byte) ((adpuAns[2] & 0x1f) * 8);

		computedSerialData[3] = (byte) ((adpuAns[2] & 0x1f) * 8);
		computedSerialData[3] |= (adpuAns[3] & 0xe0) >> 5;

		// For any other configuration word, bit 0 of the nibble becomes bit 7 of byte 1. Byte 0
		// gets nibble bits 1 to 3, plus answer bits 5 and 4 moved to bits 4 and 3.
		if ((configWord & 0xffff) != 0x3fb9) {
			computedSerialData[1] &= 0x7F;
			computedSerialData[1] |= configNibble << 7;

			computedSerialData[0] = 0;
			computedSerialData[0] |= configNibble >> 1;
			computedSerialData[0] &= 7;
			index = (adpuAns[0] & 0x30) >> 1;
			computedSerialData[0] |= index;
		}

		serial = computeSerial(computedSerialData);

		for (int k = 0; k < 21; k++) {
			index = k + 1;
		}

		return serial;

	}

	// conversion des 4 octets bruts en 20 chiffres décimaux : on additionne, pour
	// chaque bit à 1, la puissance de 2 correspondante tenue en décimal
	private static String computeSerial(byte[] rawData) {
		int rawLength = 4;
		int serialLength = 20;

		char[] serialChars = new char[serialLength];
		byte[] serialTmp = new byte[serialLength + 80];
		int tmp = 0, sum = 0, carry = 0, bit;
		int doubled = 0;
		int newCarry = 0;

		for (int k = 0; k < serialLength; k++) {
			serialTmp[k] = 0;
		}

		// serialTmp holds the current power of two as decimal digits, most significant first,
		// starting at 1.
		serialTmp[serialLength - 1] = 1;
		serialTmp[serialLength + tmp] = 2;

		// Bits run from the lowest of rawData[3] to the highest of rawData[0], forming one
		// big-endian value. For example, {0,0,1,5} gives "00000000000000000261".
		for (int i = 0; i < 8 * rawLength; i++) {
			bit = (1 << (i % 8));
			bit &= rawData[rawLength - 1 - (i >> 3)] & 0xff;

			if (bit != 0) {
				sum = 0;
				carry = 0;
				// Adds the power digit by digit with carry. Twenty positions leave room, since a
				// 32-bit value has at most 10 digits.
				for (int k = 0; k < serialLength - 1; k++) {

					serialChars[serialLength - 1 - k] += (serialTmp[serialLength - 1 - k]);
					serialChars[serialLength - 1 - k] += carry;

					sum = serialChars[serialLength - 1 - k];
					serialChars[serialLength - 1 - k] = (char) (serialChars[serialLength - 1 - k] % 10);
					carry = (sum - serialChars[serialLength - 1 - k]) / 10;
					sum = serialChars[serialLength - 1 - k];
				}
			}

			sum = 0;
			carry = 0;

			// Doubles the power with carry; a digit stays below 20, so it fits a byte.
			for (int j = 0; j < serialLength; j++) {

				serialTmp[serialLength - 1 - j] *= 2;
				serialTmp[serialLength - 1 - j] = (byte) (carry + ((serialTmp[serialLength - 1 - j]) & 0xff));
				doubled = (serialTmp[serialLength - 1 - j] & 0xff);
				serialTmp[serialLength - 1 - j] = (byte) (((serialTmp[serialLength - 1 - j] & 0xff) % 10) & 0xff);
				newCarry = ((doubled & 0xffff) - (serialTmp[serialLength - 1 - j] & 0xff));
				newCarry /= 10;
				newCarry &= 0xffff;
				carry = newCarry;
			}
		}

		for (int l = 0; l < serialLength; l++) {
			serialChars[l] += '0';
		}

		return new String(serialChars);
	}

	/**
	 * Header plus expected length. The address's low 16 bits go big-endian into bytes 2 and 3,
	 * e.g. 368 gives 0x01, 0x70. Four bytes are expected back.
	 */
	public static byte[] getSerialMessage(int serMsgArrd) {
		byte[] getSerialMessage = new byte[5];
		getSerialMessage[0] = (byte) 0xBC;
		getSerialMessage[1] = (byte) 0xB0;
		getSerialMessage[2] = (byte) ((serMsgArrd & 0xFF00) >> 8);
		getSerialMessage[3] = (byte) (serMsgArrd & 0x00FF);
		getSerialMessage[4] = 0x04;

		return getSerialMessage;
	}

	public static byte[] getSerialCheckMessage(int serChkMsgAddr) {
		byte[] getSerialCheckMessage = new byte[5];
		getSerialCheckMessage[0] = (byte) 0xBC;
		getSerialCheckMessage[1] = (byte) 0xB0;
		getSerialCheckMessage[2] = (byte) ((serChkMsgAddr & 0xFF00) >> 8);
		getSerialCheckMessage[3] = (byte) (serChkMsgAddr & 0x00FF);
		getSerialCheckMessage[4] = 0x04;

		return getSerialCheckMessage;
	}

	/**
	 * Any failure, including a status other than 0x9000, returns null instead of throwing.
	 */
	public static byte[] getMessageAns(CardChannel channel, byte[] message) throws Exception {
		byte[] byteAns = null;
		ResponseAPDU response;

		for (int i = 0; i < message.length; i++) {
			message[i] &= 0xff;
		}

		try {
			CommandAPDU commandApdu = new CommandAPDU(message);
			response = channel.transmit(commandApdu);

			byteAns = manageADPUResponse(response);
		} catch (Exception e) {
		}
		return byteAns;
	}

	private static byte[] manageADPUResponse(ResponseAPDU response) throws Exception // when smart card response is ko : sw1sw2 is different
																						// than 0x90 00
	{
		// Only status 0x9000 returns data; every other status throws.
		if (response.getSW() == 0x9000) {
			return response.getData();
		} else if (response.getSW() == 0x6d00) {
			throw new Exception("SMART CARD ERROR CODE 0x6D 0x00 : Instruction is not supported.");
		} else if (response.getSW() == 0x6e00) {
			throw new Exception("SMART CARD ERROR CODE 0x6E 0x00 : Class is not supported.");
		} else {
			throw new Exception("Oups ! something goes wrong ! Unknown SmartCard Error code detected : " + Integer.toHexString(response.getSW()));
		}
	}

}
