package com.elvenor.advlib.ui.front;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.ui.incite.InciteADLayout;

/**
 * The SDK's incite task wall: started with the host user's String extras "qk_user_token" and "qk_user_id".
 */
public class TaskWall extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ICliFactory.init(this);
        UniBundle.init(this);
        setContentView(new InciteADLayout(this));
    }
}
