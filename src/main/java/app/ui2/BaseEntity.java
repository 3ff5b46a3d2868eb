/*
 * Empty abstract base type declaring no fields or methods.
 */
package app.ui2;

public abstract class BaseEntity {
}
