/*
 * Stand-in for the platform: the data model of a form. It is handed through and never used.
 */
package kd.bos.entity.datamodel;

public interface IDataModel {
}
