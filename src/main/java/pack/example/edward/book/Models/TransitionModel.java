/*
 * Holds an integer id and a display name for one transition. Both setters return this, so a model
 * can be built in one chained expression. AlertDialogSubmenu reads getTransitionName to fill its
 * spinner.
 */
package pack.example.edward.book.Models;

public class TransitionModel {

    private int id;
    private String name;

    /**
     * id
     **/
    public TransitionModel setTransitionId(int id) {
        this.id = id;
        return this;
    }


    /**
     * name
     **/
    public TransitionModel setTransitionName(String name) {
        this.name = name;
        return this;
    }

    /**
     * id
     **/
    public int getTransitionId() {
        return id;
    }


    /**
     * name
     **/
    public String getTransitionName() {
        return name;
    }
}
