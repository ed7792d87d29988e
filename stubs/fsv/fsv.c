/*
 * Stand-in for the FSV API native libraries of SESAM-Vitale (SSV, STS, SRT), which drive a card
 * terminal (PSS/TLA) through GALSS. Built by build.sh three times: libssvlux64.so (-DBIB_SSV),
 * libstslux64.so (-DBIB_STS), libsrtlux64.so (-DBIB_SRT) ("lux" without 64 on 32-bit systems), the
 * names edp.gie.fsv.jna.FsvJnaSv loads from the API's location (the agent's fourth argument).
 * With -DCDC_09, SSV_FormaterLot takes the older prototype of FsvSSV6_7 (cahier des charges 09): the
 * copy that .ci/setup installs in FsvJnaSv's default folder (/opt/santesocial/fsv).
 *
 * It exports the functions FsvJnaSv calls, with the prototypes of the JNA interfaces FsvSSV6_7,
 * FsvSSV8, FsvSTS and FsvSRT (Java char = wchar_t, Java long/long[] = size_t on 64-bit). It answers
 * from its inputs and from the data file named by sesam.ini (cartes.txt: the terminal's resources and
 * the virtual cards in them: a CPS holder with two situations, a Vitale card with two beneficiaries).
 *
 * Output zone (malloc'd, freed by SSV_LibererZoneMem / STS_LibererZoneMem): a sequence of groups, each
 * its number (2 bytes, big-endian), its length, then its fields, each a length followed by its bytes;
 * a length under 0x80 is one byte, otherwise 0x80+n then n bytes of length, big-endian.
 *
 * Error codes (this stand-in's own; the published list of the real API is not at hand):
 */
#define FSV_ERR_NON_INIT        0xF001 /* bibliothèque non initialisée */
#define FSV_ERR_PARAMETRE       0xF002 /* paramètre absent ou mal formé */
#define FSV_ERR_RESSOURCE_VIDE  0xF003 /* nom de ressource (lecteur) vide */
#define FSV_ERR_RESSOURCE       0xF004 /* ressource inconnue du terminal */
#define FSV_ERR_CARTE_ABSENTE   0xF005 /* pas de carte dans la ressource */
#define FSV_ERR_CARTE_INCONNUE  0xF006 /* carte inconnue ou d'un autre type */
#define FSV_ERR_CODE_PORTEUR    0xF007 /* code porteur erroné */
#define FSV_ERR_SITUATION       0xF008 /* situation de facturation inconnue */
#define FSV_ERR_CONFIGURATION   0xF009 /* fichier de configuration illisible */

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <wchar.h>

/* ------------------------------------------------------------------ zone de sortie */
typedef struct { unsigned char *p; size_t n, cap; } zone_t;

static void z_put(zone_t *z, const void *d, size_t n)
{
	if (z->n + n > z->cap) {
		z->cap = (z->n + n) * 2 + 64;
		z->p = realloc(z->p, z->cap);
	}
	if (n) memcpy(z->p + z->n, d, n);
	z->n += n;
}

static void z_longueur(zone_t *z, size_t lg)
{
	unsigned char b[9];
	int n = 0, i;
	if (lg < 0x80) { b[0] = (unsigned char) lg; z_put(z, b, 1); return; }
	for (size_t v = lg; v; v >>= 8) n++;
	b[0] = (unsigned char) (0x80 + n);
	for (i = 0; i < n; i++) b[1 + i] = (unsigned char) (lg >> (8 * (n - 1 - i)));
	z_put(z, b, 1 + n);
}

static void champ_bin(zone_t *g, const void *d, size_t n) { z_longueur(g, n); z_put(g, d, n); }
static void champ(zone_t *g, const char *s) { champ_bin(g, s ? s : "", s ? strlen(s) : 0); }
static void champ_num(zone_t *g, long v) { char b[32]; snprintf(b, sizeof b, "%ld", v); champ(g, b); }

/* Ajoute le groupe g (ses champs) à la zone z, puis vide g. */
static void groupe(zone_t *z, int numero, zone_t *g)
{
	unsigned char b[2] = { (unsigned char) (numero >> 8), (unsigned char) numero };
	z_put(z, b, 2);
	z_longueur(z, g->n);
	z_put(z, g->p, g->n);
	g->n = 0;
}

/* Groupe dont les champs sont séparés par '|' dans texte. */
static void groupe_texte(zone_t *z, int numero, const char *texte)
{
	zone_t g = {0};
	const char *d = texte, *f;
	do {
		f = strchr(d, '|');
		champ_bin(&g, d, f ? (size_t) (f - d) : strlen(d));
		d = f + 1;
	} while (f);
	groupe(z, numero, &g);
	free(g.p);
}

static short rend(zone_t *z, void **sortie, size_t *lg)
{
	if (!sortie || !lg) { free(z->p); return FSV_ERR_PARAMETRE; }
	*sortie = z->p;
	*lg = z->n;
	return 0;
}

static unsigned long long empreinte(const void *d, size_t n, const char *cle)
{
	unsigned long long h = 1469598103934665603ULL;
	const unsigned char *p = d;
	for (size_t i = 0; i < n; i++) { h ^= p[i]; h *= 1099511628211ULL; }
	for (; cle && *cle; cle++) { h ^= (unsigned char) *cle; h *= 1099511628211ULL; }
	return h;
}

static void champ_signature(zone_t *g, const void *d, size_t n, const char *cle)
{
	char b[20];
	snprintf(b, sizeof b, "%016llX", empreinte(d, n, cle));
	champ(g, b);
}

static int vide(const char *s) { return !s || !*s; }

#if defined(BIB_SSV)
/* ------------------------------------------------------------------ données des cartes */
#define MAX 32
typedef struct { char ressource[64], carte[32], serie[32]; } lecteur_t;
typedef struct { char id[32], type[16], code[16]; int authentifiee; } carte_t;
typedef struct { char carte[32]; int numero; char texte[512]; } donnee_t;
typedef struct { char numFact[32]; size_t lg; unsigned char *d; } fse_t;

static lecteur_t lecteurs[MAX]; static int nbLecteurs;
static carte_t cartes[MAX]; static int nbCartes;
static donnee_t donnees[4 * MAX]; static int nbDonnees;
static fse_t fses[MAX]; static int nbFses;
static int initialise = 0;
static char fichierIni[1024], fichierCartes[1024], dateLecteur[16];
static size_t tailleAppli, tailleDonneesTla;

static short litCartes(const char *chemin)
{
	char l[1024], a[64], b[64], c[64];
	FILE *f = fopen(chemin, "r");
	if (!f) return FSV_ERR_CONFIGURATION;
	nbLecteurs = nbCartes = nbDonnees = 0;
	while (fgets(l, sizeof l, f)) {
		l[strcspn(l, "\r\n")] = 0;
		int pos = 0;
		if (sscanf(l, "lecteur %31s %31s %n", b, c, &pos) == 2 && pos && nbLecteurs < MAX) {
			snprintf(lecteurs[nbLecteurs].ressource, 64, "%s", l + pos);
			snprintf(lecteurs[nbLecteurs].carte, 32, "%s", b);
			snprintf(lecteurs[nbLecteurs++].serie, 32, "%s", c);
		} else if (sscanf(l, "carte %31s %15s %15s", a, b, c) == 3 && nbCartes < MAX) {
			snprintf(cartes[nbCartes].id, 32, "%s", a);
			snprintf(cartes[nbCartes].type, 16, "%s", b);
			cartes[nbCartes].authentifiee = 0;
			snprintf(cartes[nbCartes++].code, 16, "%s", c);
		} else if (sscanf(l, "groupe %31s %63s %n", a, b, &pos) == 2 && pos && nbDonnees < 4 * MAX) {
			snprintf(donnees[nbDonnees].carte, 32, "%s", a);
			donnees[nbDonnees].numero = atoi(b);
			snprintf(donnees[nbDonnees++].texte, 512, "%s", l + pos);
		}
	}
	fclose(f);
	return 0;
}

short SSV_InitLIB2(const char *fichierConfiguration)
{
	char l[1024], *dossier;
	FILE *f;
	if (vide(fichierConfiguration) || !(f = fopen(fichierConfiguration, "r"))) return FSV_ERR_CONFIGURATION;
	snprintf(fichierIni, sizeof fichierIni, "%s", fichierConfiguration);
	fichierCartes[0] = 0;
	while (fgets(l, sizeof l, f)) {
		l[strcspn(l, "\r\n")] = 0;
		if (!strncmp(l, "cartes=", 7)) {
			dossier = strdup(fichierConfiguration);
			char *s = strrchr(dossier, '/');
			if (l[7] == '/' || !s) snprintf(fichierCartes, sizeof fichierCartes, "%s", l + 7);
			else { *s = 0; snprintf(fichierCartes, sizeof fichierCartes, "%s/%s", dossier, l + 7); }
			free(dossier);
		}
	}
	fclose(f);
	short ret = vide(fichierCartes) ? FSV_ERR_CONFIGURATION : litCartes(fichierCartes);
	initialise = (ret == 0);
	return ret;
}

/* Sans fichier de configuration : le code d'erreur de l'api. */
short SSV_InitLIB(void) { return FSV_ERR_CONFIGURATION; }

short SSV_TermLIB(void)
{
	for (int i = 0; i < nbCartes; i++) cartes[i].authentifiee = 0;
	initialise = 0;
	return 0;
}

short SSV_LibererZoneMem(void *zone) { free(zone); return 0; }

/* Ressource du terminal et carte qu'elle contient (type attendu : "CPS", "VITALE" ou NULL). */
static short ressource(const char *nom, const char *type, lecteur_t **lec, carte_t **carte)
{
	if (!initialise) return FSV_ERR_NON_INIT;
	if (vide(nom)) return FSV_ERR_RESSOURCE_VIDE;
	for (int i = 0; i < nbLecteurs; i++) {
		if (strcmp(lecteurs[i].ressource, nom)) continue;
		if (lec) *lec = &lecteurs[i];
		if (!type) return 0;
		if (!strcmp(lecteurs[i].carte, "-")) return FSV_ERR_CARTE_ABSENTE;
		for (int j = 0; j < nbCartes; j++) {
			if (!strcmp(cartes[j].id, lecteurs[i].carte)) {
				if (strcmp(cartes[j].type, type)) return FSV_ERR_CARTE_INCONNUE;
				if (carte) *carte = &cartes[j];
				return 0;
			}
		}
		return FSV_ERR_CARTE_INCONNUE;
	}
	return FSV_ERR_RESSOURCE;
}

/* La CPS de la ressource PS et son code porteur ; sans code, celui déjà présenté à la carte vaut. */
static short cps(const char *NomRessourcePS, const char *CodePorteurPS, carte_t **c)
{
	short ret = ressource(NomRessourcePS, "CPS", NULL, c);
	if (ret) return ret;
	if (vide(CodePorteurPS)) return (*c)->authentifiee ? 0 : FSV_ERR_CODE_PORTEUR;
	(*c)->authentifiee = !strcmp((*c)->code, CodePorteurPS);
	return (*c)->authentifiee ? 0 : FSV_ERR_CODE_PORTEUR;
}

static void groupesCarte(zone_t *z, const char *carte, int numero)
{
	for (int i = 0; i < nbDonnees; i++)
		if (!strcmp(donnees[i].carte, carte) && donnees[i].numero == numero) groupe_texte(z, numero, donnees[i].texte);
}

static void groupesToutes(zone_t *z, int numero)
{
	for (int i = 0; i < nbDonnees; i++)
		if (donnees[i].numero == numero) groupe_texte(z, numero, donnees[i].texte);
}

/* Champ n (à partir de 1) d'un texte a|b|c. */
static void champTexte(const char *texte, int n, char *dest, size_t taille)
{
	const char *d = texte;
	while (--n > 0 && d) { d = strchr(d, '|'); if (d) d++; }
	if (!d) { dest[0] = 0; return; }
	size_t lg = strcspn(d, "|");
	if (lg >= taille) lg = taille - 1;
	memcpy(dest, d, lg);
	dest[lg] = 0;
}

static int situationExiste(const char *carte, wchar_t nolog)
{
	char num[8];
	for (int i = 0; i < nbDonnees; i++) {
		if (strcmp(donnees[i].carte, carte) || donnees[i].numero != 2) continue;
		champTexte(donnees[i].texte, 1, num, sizeof num);
		if (num[0] == (char) nolog) return 1;
	}
	return 0;
}

static void aujourdhui(char *d, const char *format)
{
	time_t t = time(NULL);
	strftime(d, 16, format, localtime(&t));
}

/* ------------------------------------------------------------------ cartes */
short SSV_LireCartePS(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		void **ZDonneesSortie, size_t *TailleDonneesSortie)
{
	carte_t *c;
	zone_t z = {0};
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret) return ret;
	if (!vide(NomRessourceLecteur) && (ret = ressource(NomRessourceLecteur, NULL, NULL, NULL))) return ret;
	groupesCarte(&z, c->id, 1);
	groupesCarte(&z, c->id, 2);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupes 101 (carte), 104 (chaque bénéficiaire) et 105 (ses droits à la date de consultation). */
short SSV_LireDroitsVitale(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *DateConsultation, void **ZDonneesSortie, size_t *TailleDonneesSortie)
{
	carte_t *c, *v;
	char date[16], debut[16], fin[16], nom[64];
	zone_t z = {0}, g = {0};
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret) return ret;
	if ((ret = ressource(NomRessourceLecteur, "VITALE", NULL, &v))) return ret;
	if (vide(DateConsultation)) aujourdhui(date, "%Y%m%d");
	else if (strlen(DateConsultation) != 8 || strspn(DateConsultation, "0123456789") != 8) return FSV_ERR_PARAMETRE;
	else snprintf(date, sizeof date, "%s", DateConsultation);
	groupesCarte(&z, v->id, 101);
	for (int i = 0; i < nbDonnees; i++) {
		if (strcmp(donnees[i].carte, v->id) || donnees[i].numero != 104) continue;
		groupe_texte(&z, 104, donnees[i].texte);
		champTexte(donnees[i].texte, 2, nom, sizeof nom);
		champTexte(donnees[i].texte, 7, debut, sizeof debut);
		champTexte(donnees[i].texte, 8, fin, sizeof fin);
		champ(&g, nom);
		champ(&g, date);
		champ(&g, (strcmp(date, debut) >= 0 && strcmp(date, fin) <= 0) ? "1" : "0");
		groupe(&z, 105, &g);
	}
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupes 60 (api), 61 (chaque ressource du terminal). */
short SSV_LireConfig(void **PointeurSurBuffer, size_t *longBuffer)
{
	zone_t z = {0}, g = {0};
	if (!initialise) return FSV_ERR_NON_INIT;
	champ(&g, "FSV-STANDIN");
	champ(&g, "1.40.14");
	champ(&g, fichierIni);
	champ(&g, fichierCartes);
	groupe(&z, 60, &g);
	for (int i = 0; i < nbLecteurs; i++) {
		champ(&g, lecteurs[i].ressource);
		champ(&g, lecteurs[i].serie);
		champ(&g, lecteurs[i].carte);
		groupe(&z, 61, &g);
	}
	free(g.p);
	return rend(&z, PointeurSurBuffer, longBuffer);
}

/* ------------------------------------------------------------------ lecteur, TLA */
short SSV_MajDateLecteur(const char *NomRessourceLecteur, const char *DateHeure)
{
	short ret = ressource(NomRessourceLecteur, NULL, NULL, NULL);
	if (ret) return ret;
	if (vide(DateHeure) || strspn(DateHeure, "0123456789") < 8) return FSV_ERR_PARAMETRE;
	snprintf(dateLecteur, sizeof dateLecteur, "%s", DateHeure);
	return 0;
}

short SSV_LireDateLecteur(const char *NomRessourceLecteur, char *DateHeure)
{
	short ret = ressource(NomRessourceLecteur, NULL, NULL, NULL);
	if (ret) return ret;
	if (!DateHeure) return FSV_ERR_PARAMETRE;
	if (dateLecteur[0]) strcpy(DateHeure, dateLecteur); else aujourdhui(DateHeure, "%Y%m%d%H%M%S");
	return 0;
}

/* Groupe 67 : identification du terminal. */
short SSV_IdentifierTLA(const char *NomRessourceLecteur, const char *NumVersionCDC, void **ZDonneesSortie,
		size_t *TailleDonneesSortie)
{
	lecteur_t *l;
	zone_t z = {0}, g = {0};
	short ret = ressource(NomRessourceLecteur, NULL, &l, NULL);
	if (ret) return ret;
	champ(&g, l->serie);
	champ(&g, vide(NumVersionCDC) ? "10" : NumVersionCDC);
	champ_num(&g, nbFses);
	champ_num(&g, (long) tailleAppli);
	champ_num(&g, (long) tailleDonneesTla);
	groupe(&z, 67, &g);
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

short SSV_EffacerTLA(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, const char *TypeDonnee)
{
	carte_t *c;
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret || (ret = ressource(NomRessourceLecteur, NULL, NULL, NULL))) return ret;
	if (vide(TypeDonnee) || !strcmp(TypeDonnee, "TLA") || !strcmp(TypeDonnee, "PDT")) {
		for (int i = 0; i < nbFses; ) {
			if (vide(NumFacturation) || !strcmp(fses[i].numFact, NumFacturation)) {
				free(fses[i].d);
				fses[i] = fses[--nbFses];
			} else i++;
		}
	}
	if (vide(TypeDonnee) || !strcmp(TypeDonnee, "BEN")) tailleDonneesTla = 0;
	return 0;
}

static short charge(const char *NomRessourceLecteur, short nb, void **tab, size_t *tailles, size_t *total)
{
	short ret = ressource(NomRessourceLecteur, NULL, NULL, NULL);
	if (ret) return ret;
	if (nb < 0 || (nb && (!tab || !tailles))) return FSV_ERR_PARAMETRE;
	*total = 0;
	for (int i = 0; i < nb; i++) *total += tailles[i];
	return 0;
}

short SSV_ChargerAppli(const char *NomRessourceLecteur, short NbZDonneesEntree, void **TZDonneesEntree, size_t *TTailleDonneesEntree)
{
	return charge(NomRessourceLecteur, NbZDonneesEntree, TZDonneesEntree, TTailleDonneesEntree, &tailleAppli);
}

short SSV_ChargerDonneesTLA(const char *NomRessourceLecteur, short NbZDonneesEntree, void **TZDonneesEntree, size_t *TTailleDonneesEntree)
{
	return charge(NomRessourceLecteur, NbZDonneesEntree, TZDonneesEntree, TTailleDonneesEntree, &tailleDonneesTla);
}

/* Les factures entrent dans le TLA ; groupe 700 pour chacune. */
short SSV_ChargerFacturesPdT(const char *NomRessourceLecteur, const char *NumFacturation, short NbFactures, void **TFactures,
		size_t *TTailles, void **ZDonneesSortie, size_t *TailleDonneesSortie, short *NbSortie)
{
	size_t total;
	zone_t z = {0}, g = {0};
	short ret = charge(NomRessourceLecteur, NbFactures, TFactures, TTailles, &total);
	if (ret) return ret;
	for (int i = 0; i < NbFactures && nbFses < MAX; i++) {
		fse_t *f = &fses[nbFses++];
		snprintf(f->numFact, sizeof f->numFact, "%s", NumFacturation ? NumFacturation : "");
		f->lg = TTailles[i];
		f->d = malloc(f->lg ? f->lg : 1);
		memcpy(f->d, TFactures[i], f->lg);
		champ_num(&g, nbFses);
		champ(&g, f->numFact);
		champ_num(&g, (long) f->lg);
		groupe(&z, 700, &g);
	}
	free(g.p);
	if (NbSortie) *NbSortie = NbFactures;
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Factures du TLA (d'un numéro de facturation, ou toutes) signées par la CPS : groupe 720 chacune. */
static short decharge(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, void **sortie, size_t *lg, short *nb)
{
	carte_t *c;
	zone_t z = {0}, g = {0};
	short n = 0, ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret || (ret = ressource(NomRessourceLecteur, NULL, NULL, NULL))) return ret;
	for (int i = 0; i < nbFses; i++) {
		if (!vide(NumFacturation) && strcmp(fses[i].numFact, NumFacturation)) continue;
		champ(&g, fses[i].numFact);
		champ_bin(&g, fses[i].d, fses[i].lg);
		champ_signature(&g, fses[i].d, fses[i].lg, c->id);
		groupe(&z, 720, &g);
		n++;
	}
	free(g.p);
	if (nb) *nb = n;
	return rend(&z, sortie, lg);
}

short SSV_DechargerFacturesPdT(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, short NbFactures, void **TFactures, size_t *TTailles, void **ZDonneesSortie,
		size_t *TailleDonneesSortie, short *NbSortie)
{
	if (NbFactures < 0 || (NbFactures && (!TFactures || !TTailles))) return FSV_ERR_PARAMETRE;
	return decharge(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation, ZDonneesSortie, TailleDonneesSortie, NbSortie);
}

short SSV_DechargerFSETLA(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, void **ZDonneesSortie, size_t *TailleDonneesSortie, short *NbSortie)
{
	return decharge(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation, ZDonneesSortie, TailleDonneesSortie, NbSortie);
}

short SSV_DechargerFSETLANC(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, void **ZDonneesSortie, size_t *TailleDonneesSortie, short *NbSortie)
{
	return decharge(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation, ZDonneesSortie, TailleDonneesSortie, NbSortie);
}

/* Bénéficiaires lus par le TLA (ceux des cartes Vitale du terminal) : groupe 104 chacun. */
short SSV_DechargerBeneficiaires(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		const char *NumFacturation, void **ZDonneesSortie, size_t *TailleDonneesSortie, short *NbSortie)
{
	carte_t *c;
	zone_t z = {0};
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret || (ret = ressource(NomRessourceLecteur, NULL, NULL, NULL))) return ret;
	(void) NumFacturation;
	groupesToutes(&z, 104);
	if (NbSortie) *NbSortie = 0;
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* ------------------------------------------------------------------ factures */
/* Groupe 300 : la facture, la situation, la signature de la CPS. */
short SSV_SignerFactureCPS(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		wchar_t NologSituation, void *Facture, size_t TailleFacture, void **ZDonneesSortie, size_t *TailleDonneesSortie)
{
	carte_t *c;
	zone_t z = {0}, g = {0};
	char nolog[2] = { (char) NologSituation, 0 };
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret || (!vide(NomRessourceLecteur) && (ret = ressource(NomRessourceLecteur, NULL, NULL, NULL)))) return ret;
	if (!Facture && TailleFacture) return FSV_ERR_PARAMETRE;
	if (NologSituation && !situationExiste(c->id, NologSituation)) return FSV_ERR_SITUATION;
	champ_bin(&g, Facture, TailleFacture);
	champ(&g, nolog);
	champ_signature(&g, Facture, TailleFacture, c->id);
	groupe(&z, 300, &g);
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupe 301 : facture sécurisée (CPS, et la carte Vitale du lecteur quand il y en a une). */
short SSV_SecuriserFacture(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		wchar_t NologSituation, const char *NumFacturation, void *Facture, size_t TailleFacture, void **ZDonneesSortie,
		size_t *TailleDonneesSortie)
{
	carte_t *c, *v = NULL;
	zone_t z = {0}, g = {0};
	char nolog[2] = { (char) NologSituation, 0 };
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	if (ret) return ret;
	if ((ret = ressource(NomRessourceLecteur, "VITALE", NULL, &v)) && ret != (short) FSV_ERR_CARTE_ABSENTE) return ret;
	if (!Facture && TailleFacture) return FSV_ERR_PARAMETRE;
	champ(&g, NumFacturation);
	champ(&g, nolog);
	champ_bin(&g, Facture, TailleFacture);
	champ_signature(&g, Facture, TailleFacture, c->id);
	if (v) champ_signature(&g, Facture, TailleFacture, v->id); else champ(&g, "");
	groupe(&z, 301, &g);
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupe 400 : les formats demandés et la facture. */
short SSV_FormaterFactures(wchar_t FormatFacture, wchar_t ModeSecur, wchar_t FormatPdt, void *Facture, size_t TailleFacture,
		void **FactureConforme, size_t *TailleFactureConforme)
{
	zone_t z = {0}, g = {0};
	char f[4] = { (char) FormatFacture, (char) ModeSecur, (char) FormatPdt, 0 };
	if (!initialise) return FSV_ERR_NON_INIT;
	if (!Facture || !TailleFacture) return FSV_ERR_PARAMETRE;
	champ(&g, f);
	champ_num(&g, (long) TailleFacture);
	champ_bin(&g, Facture, TailleFacture);
	groupe(&z, 400, &g);
	free(g.p);
	return rend(&z, FactureConforme, TailleFactureConforme);
}

/* Groupe 310 : signature de la carte Vitale du lecteur. */
short SSV_SignerFactureVitale(const char *NomRessourceLecteur, void *Facture, size_t TailleFacture, void **ZDonneesSortie,
		size_t *TailleDonneesSortie)
{
	carte_t *v;
	zone_t z = {0}, g = {0};
	short ret = ressource(NomRessourceLecteur, "VITALE", NULL, &v);
	if (ret) return ret;
	if (!Facture && TailleFacture) return FSV_ERR_PARAMETRE;
	champ(&g, v->id);
	champ_signature(&g, Facture, TailleFacture, v->id);
	groupe(&z, 310, &g);
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupe 320 : le lot signé par la CPS. */
short SSV_SignerLotCPS(const char *NomRessourcePS, const char *NomRessourceLecteur, const char *CodePorteurPS,
		wchar_t NologSituation, short NbFactures, void *Lot, size_t TailleLot, void *Certificat, void **ZDonneesSortie,
		size_t *TailleDonneesSortie)
{
	carte_t *c;
	zone_t z = {0}, g = {0};
	short ret = cps(NomRessourcePS, CodePorteurPS, &c);
	(void) NomRessourceLecteur; (void) Certificat;
	if (ret) return ret;
	if (NologSituation && !situationExiste(c->id, NologSituation)) return FSV_ERR_SITUATION;
	if (!Lot && TailleLot) return FSV_ERR_PARAMETRE;
	champ_num(&g, NbFactures);
	champ_bin(&g, Lot, TailleLot);
	champ_signature(&g, Lot, TailleLot, c->id);
	groupe(&z, 320, &g);
	free(g.p);
	return rend(&z, ZDonneesSortie, TailleDonneesSortie);
}

/* Groupe 410 : le nombre de factures puis chacune. */
#ifdef CDC_09
/* Prototype du cahier des charges 09 (FsvSSV6_7) : le FINESS, le numéro et la date du lot en tête. */
short SSV_FormaterLot(const char *NumeroFINESS, const char *NumeroLot, const char *DateHeureLot, short NbFactures,
		void **TFactures, size_t *TTailles, void *Lot, void **LotFormate, size_t *TailleLotFormate)
#else
short SSV_FormaterLot(short NbFactures, void **TFactures, size_t *TTailles, void *Lot, void **LotFormate, size_t *TailleLotFormate)
#endif
{
	zone_t z = {0}, g = {0};
	(void) Lot;
	if (!initialise) return FSV_ERR_NON_INIT;
	if (NbFactures <= 0 || !TFactures || !TTailles) return FSV_ERR_PARAMETRE;
	champ_num(&g, NbFactures);
	for (int i = 0; i < NbFactures; i++) champ_bin(&g, TFactures[i], TTailles[i]);
	groupe(&z, 410, &g);
	free(g.p);
	return rend(&z, LotFormate, TailleLotFormate);
}

#elif defined(BIB_STS)
/* ------------------------------------------------------------------ STS : tarification */
static int initialise = 0;
short STS_InitLIB(void) { initialise = 1; return 0; }
short STS_TermLIB(void) { initialise = 0; return 0; }
short STS_LibererZoneMem(void *Buffer) { free(Buffer); return 0; }

/* Groupe 500 : le motif, le nombre d'octets des critères et leur somme. */
short STS_Tarification(wchar_t TypeTarification, void *Critere, int LgCritere, void **Tarif, int *LgTarif)
{
	zone_t z = {0}, g = {0};
	char motif[2] = { (char) TypeTarification, 0 };
	long somme = 0;
	if (!initialise) return FSV_ERR_NON_INIT;
	if (LgCritere < 0 || (!Critere && LgCritere) || !Tarif || !LgTarif) return FSV_ERR_PARAMETRE;
	for (int i = 0; i < LgCritere; i++) somme += ((unsigned char *) Critere)[i];
	champ(&g, motif);
	champ_num(&g, LgCritere);
	champ_num(&g, somme);
	groupe(&z, 500, &g);
	free(g.p);
	*Tarif = z.p;
	*LgTarif = (int) z.n;
	return 0;
}

#elif defined(BIB_SRT)
/* ------------------------------------------------------------------ SRT : référentiel */
short SRT_InitLIB(void) { return 0; }
short SRT_TermLIB(void) { return 0; }
#endif
