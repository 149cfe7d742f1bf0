/*
 * Carries the saved change order's key, the order object and the entity number to the
 * IHandleBatchBomEcoExt extension; all three are fixed in the constructor and only read through
 * getters.
 */
package kd.mmc.pdm.business.ext;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量维护生成工程变更单后扩展点的参数
 */
public class HandleBatchBomEcoArgs {

	/**
	 * 变更单主键，保存失败时为0
	 */
	private Long ecoPK;

	/**
	 * 变更单动态实体
	 */
	private DynamicObject eco;

	/**
	 * 单据标识
	 */
	private String entityNumber;

	public HandleBatchBomEcoArgs(Long ecoPK, DynamicObject eco, String entityNumber) {
		this.ecoPK = ecoPK;
		this.eco = eco;
		this.entityNumber = entityNumber;
	}

	public Long getEcoPK() {
		return ecoPK;
	}

	public DynamicObject getEco() {
		return eco;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
