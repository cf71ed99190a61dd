/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

/** The controller that an attached ad hands over through its listener. */
public interface NGAdController {
}
