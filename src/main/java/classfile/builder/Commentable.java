package classfile.builder;

/**
 * Something that can carry added comment text.
 */
interface Commentable
  {
    /**
     * Adds a comment (as given by the argument) to this object.
     *
     * @param c comment to be added to this object
     */
    abstract public void addComments (String c);
  }
