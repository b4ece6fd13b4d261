/*
 * Mutable data holder with package-private fields, so classes in the same package can read and
 * write them directly as well as through the paired getters and setters. There is no other logic:
 * each getter returns its field and each setter replaces it. A pozcom can hold a list of further
 * pozcom objects in produseRetetaList, so instances can nest.
 */
package com.example.mobilewaitersl;

import java.math.BigDecimal;
import java.util.ArrayList;

public class pozcom {
    BigDecimal  poz;
    String 	cod;
    String 	denumire;
    String 	cod_produs;
    String 	um;
    BigDecimal 	cantitate;
    BigDecimal 	pu;
    /**
     * Starts at BigDecimal.ZERO; the other BigDecimal and Integer fields are null until set, so
     * their getters return null on a new object.
     */
    BigDecimal cantitatePlatita = BigDecimal.ZERO;
    String 	stare_prod;
    String 	cod_gest;
    String 	den_gest;
    BigDecimal 	nr_bon;
    BigDecimal 	pu_vanzare;
    String 	standard;
    String nr_intpoz;
    String tip;
    BigDecimal procent;
    String obspoz;
    /**
     * Starts as an empty string rather than null, as do idEtapa and its neighbours declared
     * further down.
     */
    String preparare ="";
    BigDecimal suma;
    /**
     * fDiscount, isRetetaVar and e_fix all start false.
     */
    boolean fDiscount=false;
    Integer k_tva;
    String nri_comand;

    public BigDecimal getSuma() {
        return suma;
    }

    public void setSuma(BigDecimal suma) {
        this.suma = suma;
    }

    public Integer getK_tva() {
        return k_tva;
    }

    public void setK_tva(Integer k_tva) {
        this.k_tva = k_tva;
    }

    public boolean isfDiscount() {
        return fDiscount;
    }

    public void setfDiscount(boolean fDiscount) {
        this.fDiscount = fDiscount;
    }

    public BigDecimal getCantitatePlatita() {
        return cantitatePlatita;
    }

    public void setCantitatePlatita(BigDecimal cantitatePlatita) {
        this.cantitatePlatita = cantitatePlatita;
    }

    public BigDecimal getPoz() {
        return poz;
    }

    public void setPoz(BigDecimal poz) {
        this.poz = poz;
    }

    public String getCod() {
        return cod;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public String getDenumire() {
        return denumire;
    }

    public void setDenumire(String denumire) {
        this.denumire = denumire;
    }

    public String getCod_produs() {
        return cod_produs;
    }

    public void setCod_produs(String cod_produs) {
        this.cod_produs = cod_produs;
    }

    public String getUm() {
        return um;
    }

    public void setUm(String um) {
        this.um = um;
    }

    public BigDecimal getCantitate() {
        return cantitate;
    }

    public void setCantitate(BigDecimal cantitate) {
        this.cantitate = cantitate;
    }

    public BigDecimal getPu() {
        return pu;
    }

    public void setPu(BigDecimal pu) {
        this.pu = pu;
    }

    public String getStare_prod() {
        return stare_prod;
    }

    public void setStare_prod(String stare_prod) {
        this.stare_prod = stare_prod;
    }

    public String getCod_gest() {
        return cod_gest;
    }

    public void setCod_gest(String cod_gest) {
        this.cod_gest = cod_gest;
    }

    public String getDen_gest() {
        return den_gest;
    }

    public void setDen_gest(String den_gest) {
        this.den_gest = den_gest;
    }

    public BigDecimal getNr_bon() {
        return nr_bon;
    }

    public void setNr_bon(BigDecimal nr_bon) {
        this.nr_bon = nr_bon;
    }

    public BigDecimal getPu_vanzare() {
        return pu_vanzare;
    }

    public void setPu_vanzare(BigDecimal pu_vanzare) {
        this.pu_vanzare = pu_vanzare;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public String getNr_intpoz() {
        return nr_intpoz;
    }

    public void setNr_intpoz(String nr_intpoz) {
        this.nr_intpoz = nr_intpoz;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public BigDecimal getProcent() {
        return procent;
    }

    public void setProcent(BigDecimal procent) {
        this.procent = procent;
    }

    public String getObspoz() {
        return obspoz;
    }

    public void setObspoz(String obspoz) {
        this.obspoz = obspoz;
    }

    public String getPreparare() {
        return preparare;
    }

    public void setPreparare(String preparare) {
        this.preparare = preparare;
    }

    public String getIdEtapa() {
        return idEtapa;
    }

    public void setIdEtapa(String idEtapa) {
        this.idEtapa = idEtapa;
    }

    public boolean isRetetaVar() {
        return isRetetaVar;
    }

    public void setRetetaVar(boolean retetaVar) {
        // The getter and the field share the name isRetetaVar; this setter assigns the field.
        isRetetaVar = retetaVar;
    }

    public ArrayList<pozcom> getProduseRetetaList() {
        // Returns the held list itself, so a caller that adds to it changes this object's
        // contents.
        return produseRetetaList;
    }

    public void setProduseRetetaList(ArrayList<pozcom> produseRetetaList) {
        // Replaces the list reference; a null argument leaves the getter returning null.
        this.produseRetetaList = produseRetetaList;
    }

    public boolean isE_fix() {
        return e_fix;
    }

    public void setE_fix(boolean e_fix) {
        this.e_fix = e_fix;
    }

    /**
     * Declared after the methods but still set when each object is built, so every new pozcom has
     * its own empty produseRetetaList.
     */
    String idEtapa="";
    ArrayList<pozcom> produseRetetaList=new ArrayList<pozcom>();
    boolean isRetetaVar=false;
    boolean e_fix=false;

    public String getNri_comand() {
        return nri_comand;
    }

    public void setNri_comand(String nri_comand) {
        this.nri_comand = nri_comand;
    }
}
