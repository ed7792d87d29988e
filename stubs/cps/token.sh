#!/bin/sh
# Tient lieu de la carte CPS et de son module PKCS#11 : un jeton SoftHSM2 (paquet Debian softhsm2)
# libellé "CPS", code porteur 1234, portant :
#  - "Certificat de Signature CPS" (emailProtection, extension 1.2.250.1.71.1.2.2 = type de carte CPS)
#    et sa clé privée CPS_PRIV_SIG,
#  - "Certificat d'Authentification CPS" (clientAuth) et sa clé privée CPS_PRIV_AUT,
#    chaque clé avec le CKA_ID de son certificat,
#  - un objet de données public (CPS_INFO_PS) et un privé (CPS_INFO_SITUATION).
# Les certificats sont émis par une AC de test faite ici avec openssl ; la même AC émet le certificat
# du serveur DMP de remplacement (stubs/dmp/ServeurDmp.java) et un certificat autosigné qu'elle n'a
# pas émis (pour le refus de la chaîne).
# Sorties (non suivies par git) : stubs/cps/softhsm2.conf et le dossier stubs/cps/genere/.
# Usage : sh stubs/cps/token.sh   puis   export SOFTHSM2_CONF=$PWD/stubs/cps/softhsm2.conf
set -e
ICI=$(cd "$(dirname "$0")" && pwd)
GEN="$ICI/genere"
PIN=1234
SOPIN=12345678
MODULE=""
for m in /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so /usr/local/lib/softhsm/libsofthsm2.so; do
	if [ -f "$m" ]; then MODULE="$m"; break; fi
done
[ -n "$MODULE" ] || { echo "libsofthsm2.so introuvable (apt-get install softhsm2)" >&2; exit 1; }

rm -rf "$GEN"
mkdir -p "$GEN/tokens"
cat > "$ICI/softhsm2.conf" <<EOF
directories.tokendir = $GEN/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
EOF
export SOFTHSM2_CONF="$ICI/softhsm2.conf"
cd "$GEN"

# Autorité de certification de test
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ac.key -out ac.pem \
	-subj "/C=FR/O=AC DE TEST/CN=AC DE TEST CPS" \
	-addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null

TITULAIRE="/C=FR/O=CABINET DUPONT/OU=899700012345/SN=DUPONT/GN=JEAN/CN=JEAN DUPONT"
emet() { # nom sujet extensions
	openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$2" 2>/dev/null
	printf '%b' "$3" > "$1.ext"
	openssl x509 -req -in "$1.csr" -CA ac.pem -CAkey ac.key -set_serial "0x$(openssl rand -hex 8)" \
		-days 3650 -extfile "$1.ext" -out "$1.pem" 2>/dev/null
	openssl x509 -in "$1.pem" -outform DER -out "$1.der"
	openssl pkcs8 -topk8 -nocrypt -in "$1.key" -out "$1.p8"
}
emet signature "$TITULAIRE" \
	"keyUsage=critical,digitalSignature,nonRepudiation\nextendedKeyUsage=emailProtection\n1.2.250.1.71.1.2.2=DER:02:01:00\n"
emet authentification "$TITULAIRE" \
	"keyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=clientAuth\n"
emet dmp "/C=FR/O=DMP DE TEST/CN=127.0.0.1" \
	"keyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=IP:127.0.0.1,DNS:localhost\n"
# Certificat de serveur autosigné, hors de l'AC de test
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout dmp-autosigne.key -out dmp-autosigne.pem \
	-subj "/C=FR/O=INCONNU/CN=127.0.0.1" -addext "subjectAltName=IP:127.0.0.1" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in dmp-autosigne.key -out dmp-autosigne.p8

# Objets de données de la carte
printf '899700012345;DUPONT;JEAN;10' > info-ps.bin
printf '10B0152872;CABINET DUPONT;1 RUE DE LA PAIX;75001 PARIS' > info-situation.bin

# Le jeton
softhsm2-util --init-token --free --label "CPS" --so-pin $SOPIN --pin $PIN >/dev/null
P11="pkcs11-tool --module $MODULE --token-label CPS --login --pin $PIN"
softhsm2-util --import signature.p8 --token CPS --label CPS_PRIV_SIG --id 01 --pin $PIN >/dev/null
softhsm2-util --import authentification.p8 --token CPS --label CPS_PRIV_AUT --id 02 --pin $PIN >/dev/null
$P11 --write-object signature.der --type cert --label "Certificat de Signature CPS" --id 01 >/dev/null
$P11 --write-object authentification.der --type cert --label "Certificat d'Authentification CPS" --id 02 >/dev/null
$P11 --write-object info-ps.bin --type data --label CPS_INFO_PS >/dev/null
$P11 --write-object info-situation.bin --type data --label CPS_INFO_SITUATION --private >/dev/null
rm -f ./*.csr ./*.ext ./*.srl
echo "Jeton CPS prêt : SOFTHSM2_CONF=$ICI/softhsm2.conf module=$MODULE"
