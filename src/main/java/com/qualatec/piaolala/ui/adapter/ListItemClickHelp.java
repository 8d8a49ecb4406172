/*
 * Callback that receives the row view, the tapped child view, the row position and an int.
 */
package com.qualatec.piaolala.ui.adapter;

import android.view.View;

public interface ListItemClickHelp {  
    void onClick(View item,View widget,int position,int which);   
}
