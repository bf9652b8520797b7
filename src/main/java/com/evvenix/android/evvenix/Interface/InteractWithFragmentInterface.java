/*
 * Declares paired send and get methods through which an implementer holds shared state: two sets
 * of nested string lists, each with its own clear-all flag, a print flag, cart strings, and
 * customer data with a separate clear flag.
 */
package com.evvenix.android.evvenix.Interface;

import java.util.ArrayList;

public interface InteractWithFragmentInterface  {
    void sendData(ArrayList<ArrayList<String>> a);
    void sendData1(ArrayList<ArrayList<String>> a);
    void sendClearAllData(boolean a);
    void sendClearAllData1(boolean a);
    ArrayList<ArrayList<String>> receiveData();
    ArrayList<ArrayList<String>> receiveData1();
    boolean getClearAllData();
    boolean getClearAllData1();
    void sendToPrint(boolean sign);
    boolean getToPrint();
    void sendFragmentData(String cartData);
    String getFragmentData();
    void sendFragmentData1(String cartData, String getCartPrice);
    String getFragmentData1();
    void sendCustomerData(String[] customerData);
    String[] recieveCustomerData();
    void sendClearAllCustomerData(boolean clearAllCustomerData);
    boolean   getClearAllCustomerData();
}
