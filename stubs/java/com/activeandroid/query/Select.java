// Stand-in for ActiveAndroid's query builder: new Select().from(Model.class).where(..).orderBy(..).execute()/executeSingle().
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public Select() {
    }

    public Select all() {
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
