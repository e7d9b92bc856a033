/*
 * Keeps an in-memory list of every stored option, read once at construction, and writes each
 * change through to the database. A read of an unknown name falls back to the database and, if
 * nothing is found there, stores it with value 0.
 */
package com.garvetro.backspin.models;

import android.content.Context;

import com.garvetro.backspin.dataAccess.OptionDataAccess;

import java.util.List;

public class OptionsList {
    private List<Option> options;
    private Context context;

    public OptionsList(Context context) {
        this.context = context;
        OptionDataAccess oda = new OptionDataAccess(context.getApplicationContext());
        options = oda.getAll();
    }

    /**
     * The cache is searched first. For example, asking for a name that is neither cached nor
     * stored inserts it with value 0, caches it and returns 0, and the next call is answered from
     * the list.
     */
    public int getOption(String optionName) {
        for (Option option: options) {
            if (optionName.equals(option.getName())) {
                return option.getValue();
            }
        }
        OptionDataAccess oda = new OptionDataAccess(context.getApplicationContext());
        Option option = oda.getByName(optionName);
        if (option == null) {
            option = new Option(optionName, 0);
            option.setId(oda.insert(option));
        }
        // The option is cached whether it was found or newly inserted, so later reads skip the
        // database.
        options.add(option);
        return option.getValue();
    }

    public void setOption(String optionName, int value) {
        for (Option option: options) {
            if (optionName.equals(option.getName())) {
                option.setValue(value);
                OptionDataAccess oda = new OptionDataAccess(context.getApplicationContext());
                oda.update(option);
                return;
            }
        }
        // An unknown name is inserted rather than updated, and its new id is kept for later
        // updates.
        Option option = new Option();
        option.setName(optionName);
        option.setValue(value);
        OptionDataAccess oda = new OptionDataAccess(context.getApplicationContext());
        option.setId(oda.insert(option));
        options.add(option);
    }

    /**
     * Only the in-memory list is searched, and no database query is made.
     */
    public boolean hasOption(String optionName) {
        for (Option option: options) {
            if (option.getName().equals(optionName)) {
                return true;
            }
        }
        return false;
    }
}
