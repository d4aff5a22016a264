package app.store.model;

// Number of ratings per star level.
public class RatingCounts
  {

    /**
     * Boxed, so null is distinct from zero.
     */
    public Integer _1star;

    public Integer _2star;

    public Integer _3star;

    public Integer _4star;

    public Integer _5star;
  }
