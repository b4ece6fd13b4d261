/*
 * Holds one process-wide list of pozcom order lines in a static field; the setter swaps the list
 * object itself, so holders of the old reference keep the old list.
 */
package com.example.mobilewaitersl;

import java.util.ArrayList;

public class MobileWaiterSL {

    private static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();

    public static ArrayList<pozcom> getArPozCom() {
        return arPozCom;
    }

    public static void setArPozCom(ArrayList<pozcom> arPozCom) {
        MobileWaiterSL.arPozCom = arPozCom;
    }
}
