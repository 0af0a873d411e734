/*
 * Declares a command holding only the getlocationlist operation name; its constructor sets
 * nothing.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;

public class getLocationList extends BaseCommand {
    private String _op = "getlocationlist";
    public getLocationList() {

    }
}
