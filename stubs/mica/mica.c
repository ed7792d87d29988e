/*
 * Stand-in for the MICA native library (the Vitale card reader access library), as
 * fr.welsarel.mica.jnamica.IJNAMica declares it for JNA: MICA_Init, MICA_Terminer,
 * MICA_ControlePresenceCarteVitale, MICA_LireVersion, MICA_SignatureVitale; NativeLong results,
 * MICA codes (0 or 0xAxxx).
 * A plain stand-in reader library: the readers and the Vitale cards in them come from the data
 * file cartes.txt beside libmica.so (or the file the MICA_DONNEES variable names), read at
 * MICA_Init. One line a reader:
 *   reader name|serial (20 characters, or - for an empty reader)|type (1, 2 or 3)|nature|maker number|CleMere
 * An empty reader answers MGC_ERR_CAR_ABS (A011), a reader not in the file MGC_ERR_VIT_ABS (A007).
 * MICA_SignatureVitale fills InfosCarte and signs the data it is given in place with the card's
 * key (a keyed 64-bit FNV-1a hash of the data, block after block).
 * Built by build.sh into libmica.so; the configuration's cheminMica/moduleMica point at it.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MICA_OK              0
#define MGC_ERR_VIT_ABS      0xA007
#define MGC_ERR_INTERNE      0xA00E
#define MGC_ERR_CAR_ABS      0xA011
#define MGC_ERR_MGC_NON_INIT 0xA022
#define MGC_ERR_P_NOMRES     0xA111
#define MGC_ERR_P_INFOSCARTE 0xA10B
#define MGC_ERR_P_TAILLEDON  0xA10A

/* InfosCarte of fr.welsarel.mica.jnamica.structures, same field order, natural alignment */
typedef struct {
	short type_carte;
	unsigned char nature_carte;
	unsigned char atr_carte[33];
	short longueurAtr;
	unsigned char numero_de_serie[21];
	short numero_Fabricant;
	unsigned char cleMere[256];
} InfosCarte;

typedef struct {
	char lecteur[257];
	char serie[21];		/* empty: no card in the reader */
	short type;
	char nature;
	short fabricant;
	char cle[257];
} Carte;

#define NB_MAX 16
static Carte cartes[NB_MAX];
static int nbCartes = -1;	/* -1: MICA_Init not called */

static char *champ(char **p)
{
	char *debut = *p, *fin = strchr(debut, '|');
	if (fin) {
		*fin = 0;
		*p = fin + 1;
	} else {
		*p = debut + strlen(debut);
	}
	return debut;
}

static int chargeDonnees(void)
{
	char chemin[4096];
	const char *env = getenv("MICA_DONNEES");
	if (env && *env) {
		snprintf(chemin, sizeof chemin, "%s", env);
	} else {
		Dl_info info;
		if (!dladdr((void *) chargeDonnees, &info) || !info.dli_fname)
			return -1;
		snprintf(chemin, sizeof chemin, "%s", info.dli_fname);
		char *sep = strrchr(chemin, '/');
		snprintf(sep ? sep + 1 : chemin, sizeof chemin - (sep ? (size_t) (sep + 1 - chemin) : 0), "cartes.txt");
	}
	FILE *f = fopen(chemin, "r");
	if (!f)
		return -1;
	char ligne[1024];
	nbCartes = 0;
	while (nbCartes < NB_MAX && fgets(ligne, sizeof ligne, f)) {
		ligne[strcspn(ligne, "\r\n")] = 0;
		if (ligne[0] == '#' || ligne[0] == 0)
			continue;
		char *p = ligne;
		Carte *c = &cartes[nbCartes++];
		memset(c, 0, sizeof *c);
		snprintf(c->lecteur, sizeof c->lecteur, "%s", champ(&p));
		char *serie = champ(&p);
		if (strcmp(serie, "-") != 0)
			snprintf(c->serie, sizeof c->serie, "%s", serie);
		c->type = (short) atoi(champ(&p));
		c->nature = champ(&p)[0];
		c->fabricant = (short) atoi(champ(&p));
		snprintf(c->cle, sizeof c->cle, "%s", champ(&p));
	}
	fclose(f);
	return 0;
}

/* the card in the named reader, or the MICA code for its absence */
static long trouveCarte(const char *nom, Carte **carte)
{
	if (nbCartes < 0)
		return MGC_ERR_MGC_NON_INIT;
	if (nom == NULL)
		return MGC_ERR_P_NOMRES;
	for (int i = 0; i < nbCartes; i++) {
		if (strcmp(cartes[i].lecteur, nom) == 0) {
			if (cartes[i].serie[0] == 0)
				return MGC_ERR_CAR_ABS;
			*carte = &cartes[i];
			return MICA_OK;
		}
	}
	return MGC_ERR_VIT_ABS;
}

long MICA_Init(void *listeParametre)
{
	(void) listeParametre;
	return chargeDonnees() == 0 ? MICA_OK : MGC_ERR_INTERNE;
}

long MICA_Terminer(void)
{
	return MICA_OK;
}

long MICA_ControlePresenceCarteVitale(const char *nomRessource, char *numSerie, int *etat)
{
	Carte *c = NULL;
	long ret = trouveCarte(nomRessource, &c);
	if (etat)
		*etat = (ret == MICA_OK) ? 1 : 0;
	if (ret == MICA_OK && numSerie)
		memcpy(numSerie, c->serie, 21);
	return ret;
}

long MICA_LireVersion(char *version)
{
	if (version)
		memcpy(version, "01.00.00", 8);
	return MICA_OK;
}

long MICA_SignatureVitale(const char *nomRessource, int idSig, int tailleDonnees, unsigned char *donnees,
		InfosCarte *infos)
{
	(void) idSig;
	Carte *c = NULL;
	long ret = trouveCarte(nomRessource, &c);
	if (ret != MICA_OK)
		return ret;
	if (infos == NULL)
		return MGC_ERR_P_INFOSCARTE;
	if (tailleDonnees < 0 || (tailleDonnees > 0 && donnees == NULL))
		return MGC_ERR_P_TAILLEDON;

	memset(infos, 0, sizeof *infos);
	infos->type_carte = c->type;
	infos->nature_carte = (unsigned char) c->nature;
	memcpy(infos->numero_de_serie, c->serie, 21);
	infos->numero_Fabricant = c->fabricant;
	memcpy(infos->cleMere, c->cle, strlen(c->cle) < 256 ? strlen(c->cle) : 256);

	/* signature en place : FNV-1a 64 bits de (clé, bloc, données), 8 octets par bloc */
	unsigned char *entree = malloc(tailleDonnees > 0 ? tailleDonnees : 1);
	if (!entree)
		return MGC_ERR_INTERNE;
	memcpy(entree, donnees, tailleDonnees);
	for (int bloc = 0; bloc * 8 < tailleDonnees; bloc++) {
		uint64_t h = 1469598103934665603ULL;
		for (size_t i = 0; c->cle[i]; i++)
			h = (h ^ (unsigned char) c->cle[i]) * 1099511628211ULL;
		h = (h ^ (unsigned char) bloc) * 1099511628211ULL;
		for (int i = 0; i < tailleDonnees; i++)
			h = (h ^ entree[i]) * 1099511628211ULL;
		for (int i = 0; i < 8 && bloc * 8 + i < tailleDonnees; i++)
			donnees[bloc * 8 + i] = (unsigned char) (h >> (56 - 8 * i));
	}
	free(entree);
	return MICA_OK;
}
