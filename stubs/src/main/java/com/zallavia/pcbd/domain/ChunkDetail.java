/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

public class ChunkDetail {


}
