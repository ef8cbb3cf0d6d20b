/*
 * Gives the widget host a TrainListWidgetViewsFactory built from the application context and the
 * incoming intent.
 */
package com.elvitra.tagtavlan;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TrainListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TrainListWidgetViewsFactory(this.getApplicationContext(), intent);
    }
}
