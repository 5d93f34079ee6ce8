/*
 * Describes one user seated at the table. It is Serializable so it can travel in fragment
 * arguments, and its identity rests on its id alone.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import java.io.Serializable;

import org.json.JSONObject;

import ro.ixsalia.buzzey.helpers.JsonHelper;
import ro.ixsalia.buzzey.model.user.User;

public class TableUser implements Serializable {

    private final int id;
    private final String name;
    private final User.Gender gender;


    public TableUser(JSONObject jsonObject) {
        id = (Integer) JsonHelper.getValue(jsonObject, "id", 0);
        name = (String) JsonHelper.getValue(jsonObject, "name", "");
        // The stored number indexes User.Gender.values(), with 0 as the default. A number outside
        // that range throws ArrayIndexOutOfBoundsException.
        gender = User.Gender.values()[(Integer) JsonHelper.getValue(jsonObject, "gender", 0)];
    }


    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, in line with hashCode, so two entries with the same id but
        // different names are equal.
        return (obj instanceof TableUser) && ((TableUser) obj).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
