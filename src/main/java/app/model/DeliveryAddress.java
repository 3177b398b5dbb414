/*
 * Each field is a plain public string that starts empty, so screens can read it without null
 * checks. The fixed serialVersionUID lets a whole address be serialized and read back.
 */
package app.model;

import java.io.Serializable;

/**
 * A person and address of an order: the orderer or the recipient, as typed in the delivery form
 * or taken from the saved addresses. The postcode is kept in two parts (3 + 2 digits).
 */
public class DeliveryAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String phone1 = "";
    public String phone2 = "";
    public String phone3 = "";
    public String email = "";
    public String postCode1 = "";
    public String postCode2 = "";
    public String address = "";
    public String addressDetail = "";
    public String message = "";
}
