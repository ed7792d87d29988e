/*
 * Stand-in for Windows' WinSCard (PC/SC) library, as PcscController (edp.gie.fsv.client) calls it
 * through JNA: the functions it declares, with its Java signatures (long handles and results, a
 * 32-bit reader-list length, a 64-bit control code and byte count).
 * A plain stand-in reader: one context and one card handle at a time, that later calls check;
 * two readers; control answers the bytes it is sent. Errors are the PC/SC codes.
 * Built by build.sh into libWinSCard.so (JNA's name "WinSCard" on Linux), found with
 * -Djna.library.path=<this folder>.
 */
#include <stdint.h>
#include <string.h>

typedef int64_t jlong;	/* Java long: 64 bits on every ABI */

#define SCARD_S_SUCCESS             0x00000000
#define SCARD_E_INVALID_HANDLE      0x80100003
#define SCARD_E_INVALID_PARAMETER   0x80100004
#define SCARD_E_INSUFFICIENT_BUFFER 0x80100008
#define SCARD_E_UNKNOWN_READER      0x80100009
#define SCARD_E_SHARING_VIOLATION   0x8010000B

/* Two readers, as a multi-string ended by a double NUL. */
static const char LECTEURS[] = "Lecteur WinSCard 0\0Lecteur WinSCard 1\0";
#define TAILLE_LECTEURS ((int) sizeof(LECTEURS))	/* counts the final NUL: double NUL */

static jlong contexte = 0;	/* current context handle, 0 when none */
static jlong carte = 0;	/* current card handle, 0 when none */
static jlong suivant = 0x1000;	/* next handle given */

static int lecteurConnu(const char *nom)
{
	const char *p = LECTEURS;
	if (nom == NULL)
		return 0;
	while (*p) {
		if (strcmp(p, nom) == 0)
			return 1;
		p += strlen(p) + 1;
	}
	return 0;
}

jlong SCardEstablishContext(int scope, void *reserved1, void *reserved2, jlong *hContext)
{
	(void) reserved1; (void) reserved2;
	if (hContext == NULL || scope < 0 || scope > 2)
		return SCARD_E_INVALID_PARAMETER;
	contexte = suivant++;
	*hContext = contexte;
	return SCARD_S_SUCCESS;
}

jlong SCardListReadersA(jlong hContext, void *mszGroups, char *mszReaders, int *pcchReaders)
{
	(void) mszGroups;
	if (contexte == 0 || hContext != contexte)
		return SCARD_E_INVALID_HANDLE;
	if (pcchReaders == NULL)
		return SCARD_E_INVALID_PARAMETER;
	if (mszReaders == NULL) {	/* length asked */
		*pcchReaders = TAILLE_LECTEURS;
		return SCARD_S_SUCCESS;
	}
	if (*pcchReaders < TAILLE_LECTEURS) {
		*pcchReaders = TAILLE_LECTEURS;
		return SCARD_E_INSUFFICIENT_BUFFER;
	}
	memcpy(mszReaders, LECTEURS, TAILLE_LECTEURS);
	*pcchReaders = TAILLE_LECTEURS;
	return SCARD_S_SUCCESS;
}

jlong SCardConnectA(jlong hContext, const char *szReader, int dwShareMode, int dwPreferredProtocols,
		   jlong *hCard, jlong *pdwActiveProtocol)
{
	if (contexte == 0 || hContext != contexte)
		return SCARD_E_INVALID_HANDLE;
	if (hCard == NULL || pdwActiveProtocol == NULL || dwShareMode < 1 || dwShareMode > 3)
		return SCARD_E_INVALID_PARAMETER;
	if (!lecteurConnu(szReader))
		return SCARD_E_UNKNOWN_READER;
	if (carte != 0)
		return SCARD_E_SHARING_VIOLATION;
	carte = suivant++;
	*hCard = carte;
	/* T=0 (1) if asked, else T=1 (2); 0 (direct mode) gives no protocol */
	*pdwActiveProtocol = (dwPreferredProtocols & 1) ? 1 : (dwPreferredProtocols & 2) ? 2 : 0;
	return SCARD_S_SUCCESS;
}

jlong SCardControl(jlong hCard, jlong dwControlCode, const unsigned char *pbSendBuffer, int cbSendLength,
		  unsigned char *pbRecvBuffer, int cbRecvLength, jlong *lpBytesReturned)
{
	(void) dwControlCode;
	if (carte == 0 || hCard != carte)
		return SCARD_E_INVALID_HANDLE;
	if (lpBytesReturned == NULL || cbSendLength < 0 || (cbSendLength > 0 && pbSendBuffer == NULL))
		return SCARD_E_INVALID_PARAMETER;
	if (cbRecvLength < cbSendLength || (cbSendLength > 0 && pbRecvBuffer == NULL))
		return SCARD_E_INSUFFICIENT_BUFFER;
	memmove(pbRecvBuffer, pbSendBuffer, cbSendLength);
	*lpBytesReturned = cbSendLength;
	return SCARD_S_SUCCESS;
}

jlong SCardDisconnect(jlong hCard, int dwDisposition)
{
	if (carte == 0 || hCard != carte)
		return SCARD_E_INVALID_HANDLE;
	if (dwDisposition < 0 || dwDisposition > 3)
		return SCARD_E_INVALID_PARAMETER;
	carte = 0;
	return SCARD_S_SUCCESS;
}

jlong SCardReleaseContext(jlong hContext)
{
	if (contexte == 0 || hContext != contexte)
		return SCARD_E_INVALID_HANDLE;
	contexte = 0;
	carte = 0;
	return SCARD_S_SUCCESS;
}
