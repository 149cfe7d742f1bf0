package kd.mmc.pdm.business.ext;

/**
 * 批量维护生成工程变更单后的扩展点
 * 插件识别：HANDLE_BATCHBOM_ECO
 */
public interface IHandleBatchBomEcoExt {

	/**
	 * 变更单、工程变更BOM和日志都保存成功后调用
	 *
	 * @param args 变更单信息
	 * @return 提示信息，追加到批量维护的结果信息中
	 */
	String afterHandleBatchBOMEco(HandleBatchBomEcoArgs args);
}
