package macromedia.jdbc.db2.data;

/**
 * A nullable value whose length a column descriptor gives.
 */
public interface NullableDescribedScalar extends NullableScalar {
}
