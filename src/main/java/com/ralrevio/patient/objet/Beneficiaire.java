package com.ralrevio.patient.objet;

/**
 * Objet conserve et rendu par com.ralrevio.kit_editeur.util.Properties ; aucun de ses membres n'est appele ici.
 */
public class Beneficiaire {
}
