/*
 * Collects account sign-up fields and turns them into the JSON body used for registration.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationRequest {
    private String firstName;
    private String lastName;
    private String email;
    private String company;
    private String phone;
    private String password;

    public RegistrationRequest(String firstName, String lastName, String email, String company, String phone, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.company = company;
        this.phone = phone;
        this.password = password;
    }

    /**
     * Sends the email and password twice, also as the confirmation fields, so the pairs always
     * match, and always sets agree_to_terms to true.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        json.put("email", email);
        json.put("confirm_email", email);
        json.put("company", company);
        json.put("phone", phone);
        json.put("password", password);
        json.put("confirm_password", password);
        json.put("agree_to_terms", true);
        return json;
    }
}
