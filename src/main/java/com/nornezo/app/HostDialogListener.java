package com.nornezo.app;

public final class HostDialogListener implements CredentialsCallback
{
    private CustomActivity o;

    public HostDialogListener(CustomActivity a)
    {
        o = a;
    }

    @Override
    public final void onCredentialsEntered(String login, String password)
    {
        new StringBuilder("HostDialogEventer: ").append(login);
        o.finish();
    }
}
