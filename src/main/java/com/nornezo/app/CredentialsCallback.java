/*
 * Callback that receives the email and password a user submits.
 */
package com.nornezo.app;

public interface CredentialsCallback
{
    void onCredentialsEntered(String email, String password);
}
