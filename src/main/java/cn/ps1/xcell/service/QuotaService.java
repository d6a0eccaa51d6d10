/*
 * Stores uploaded files, sent either as multipart parts or as base64 text, under a directory built
 * from app, company and date, and records each one in XFILE. Per app and company quotas come from
 * SPACE. An upload runs getJsonParams, checkQuota, checkSuffix, saveAsFile and then
 * updateQuotaFree, and each step adds keys to the same params map that later steps read: size,
 * space keys, origin and type. Downloads find the record by id through getRealFileById, then
 * stream the file or base64-encode it. The remaining methods wrap SPACE and XFILE queries after
 * checking that required keys are present.
 */
package cn.ps1.xcell.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.service.XfileService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.xcell.entity.Space;
import cn.ps1.xcell.entity.Xfile;
import cn.ps1.xcell.utils.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 空间服务
 */
@Service
public class QuotaService {
	/**
	 * Error key thrown when either the XFILE row or the file on disk is missing.
	 */
	private static final String NOT_FILE = "fileNotExist";
	/**
	 * Query names passed to aolai.findOne and aolai.findList for XFILE and SPACE lookups.
	 */
	private static final String GET_XFILE = "getXfileInfo";
	private static final String GET_QUOTA = "getQuotaInfo";
	/**
	 * The two keys that identify a SPACE row; they serve both as required parameters and as update
	 * conditions.
	 */
	private static final String[] SPACE_KEYS = {Space.APP, Space.COMP};

	@Autowired
	private AolaiService aolai;
	@Autowired
	private UtilsService utils;
	@Autowired
	private XfileService xfile;

	/**
	 * 映射参数方法
	 */
	public Map<String, Object> getParams(HttpServletRequest req) {
		Map<String, Object> map = utils.jsonParams(req);
		// When the JSON body yields no entries, the id is taken from the request parameter
		// instead, so a link such as ?xfileId=... can still download; the map then holds only that
		// key.
		if(utils.isEmpty(map)) {
			map.put(Xfile.ID, req.getParameter(Xfile.ID));
		}
		return map;
	}

	/**
	 * FORM表单提交，上传文件方法
	 */
	public Object uploadFile(HttpServletRequest req, MultipartFile file) {
		Map<String, Object> params = getJsonParams(req);
		if (file == null || file.getSize() == 0) {
			return utils.invalidParams();
		}
		return uploadFile(params, file);
	}
	private Map<String, Object> getJsonParams(HttpServletRequest req) {
		// 重置参数变量
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		Object userId = user.get("userId");
		Object userComp = user.get("userComp");
		// The logged-in user's id and company win; body values are used only when the user map
		// lacks them.
		userId = userId == null ? params.get("userId") : userId;
		userComp = userComp == null ? params.get("userComp") : userComp;
		params.put(Xfile.USER, userId);
		params.put(Xfile.COMP, userComp);
		// The yyyyMMdd date later becomes part of the storage directory, so a file stored today
		// lands in today's folder.
		params.put(Xfile.DATE, utils.today("yyyyMMdd"));
		// The record id is the user id, an underscore, then Digest.uuid8(); the stored file name
		// is derived from this id.
		params.put(Xfile.ID, userId + "_" + Digest.uuid8());
		return params;
	}
	/**
	 * Quota runs before the suffix check; checkQuota writes the size and space keys, and
	 * checkSuffix writes the origin name and type that makeFileName needs.
	 */
	public Object uploadFile(Map<String, Object> params, MultipartFile file) {
		String info = checkQuota(params, file.getSize());
		if (info != null) {
			return utils.failed(info);
		}
		if (!checkSuffix(params, file.getOriginalFilename())) {
			return utils.invalidParams();
		}
		return saveAsFile(params, file, null);
	}
	private Object saveAsFile(Map<String, Object> params, MultipartFile file, String base64) {
		String fileName = makeFileName(params);
		String realPath = Config.filePath(getFilePath(params));
		File uploadPath = new File(realPath);
		// The directory is created on demand; if that fails, no row is inserted and a plain
		// failure result is returned.
		if (uploadPath.exists() || uploadPath.mkdirs()) {
			try {
				// The row is inserted before the bytes are written; if writing throws IOException,
				// the catch deletes that row by id so no record points at a missing file, then
				// rethrows unchecked.
				Map<String, String> map = aolai.addRecord(Xfile.TABLE, params);
				if (utils.isSuccess(map)) {
					if(base64 == null) {
						file.transferTo(new File(realPath + fileName));
					} else {
						Digest.imgDecode(base64, realPath + fileName);
					}
					// Free space is recomputed only after both the row and the file exist, so the
					// new file's size is included.
					updateQuotaFree(params);
					Map<String, String> info = new HashMap<>();
					info.put(Xfile.NAME, fileName);
					info.put(Xfile.ID, String.valueOf(params.get(Xfile.ID)));
					return utils.success(info);
				}
			} catch (IOException e) {
				aolai.delete(Xfile.TABLE, Map.of(Xfile.ID, params.get(Xfile.ID)));
				throw new RuntimeException(e);
			}
		}
		return utils.result(false);
	}
	// 是否超出单个文件大小及剩余额度
	private String checkQuota(Map<String, Object> params, long fileSize) {
		// fileSize / 1024 is integer division, so Math.round cannot round up: 1500 bytes gives 1
		// KB and 1023 bytes gives 0.
		fileSize = Math.round(fileSize / 1024); // 以KB为单位计算
		params.put(Xfile.SIZE, fileSize);
		// 接口数据
		Map<String, Object> where = new HashMap<>();
		where.put(SPACE_KEYS[0], params.get(Xfile.APP));
		where.put(SPACE_KEYS[1], params.get(Xfile.COMP));
		// The space keys are copied into params so that updateQuotaFree can find the same SPACE
		// row later.
		params.putAll(where); // 更新剩余额度时使用
		Map<String, String> result = getQuotaInfo(where);
		// With no SPACE row, or missing keys, only the global Config.maxSize() limit applies and
		// free space is not checked.
		if(utils.isFailed(result)) {
			if(xfile.overSize(fileSize, Config.maxSize())) {
				return "fileTooLarge";
			}
		} else {
			if(xfile.overSize(fileSize, result.get("spaceSize"))) {
				return "fileTooLarge";
			}
			String free = result.get(Space.FREE);
			// An empty spaceFree means free space was never computed, so the whole quota acts as
			// the limit.
			if(xfile.overSize(fileSize, utils.isEmpty(free) ? result.get(Space.QUOTA) : free)) {
				return "lowDiskSpace";
			}
		}
		return null;
	}
	// 是否是允许的文件类型
	private boolean checkSuffix(Map<String, Object> params, String origin) {
		String suffix = null;
		if (!utils.isEmpty(origin)) {
			int dot = origin.lastIndexOf(".");
			// dot > 0 rejects names with no dot and names that start with their only dot;
			// "Report.PDF" yields "pdf".
			if (dot > 0) {
				suffix = origin.substring(dot + 1).toLowerCase();
			}
		}
		String fileType = Config.fileType();
		// The test checks whether the suffix occurs anywhere in the configured type string, not
		// whether it matches one split entry.
		if (suffix != null && fileType.indexOf(suffix) != -1) {
			params.put(Xfile.ORGN, origin);
			params.put(Xfile.TYPE, suffix);
			return true;
		}
		return false;
	}
	private String getFilePath(Map<String, ?> params) {
		// The key order app, company, date fixes the directory; getRealFileById rebuilds it from
		// the stored row with the same keys.
		String[] keys = {Xfile.APP, Xfile.COMP, Xfile.DATE};
		return xfile.getFilePath(params, keys);
	}
	private String makeFileName(Map<String, ?> params) {
		return xfile.makeFileName(params.get(Xfile.ID), params.get(Xfile.TYPE));
	}

	/**
	 * 图片保存为文件
	 */
	public Object upFileCode(HttpServletRequest req) {
		Map<String, Object> params = getJsonParams(req);
		return upFileCode(params);
	}
	private Object upFileCode(Map<String, Object> params) {
		String base64 = Objects.toString(params.get(Xfile.CODE), "");
		// Quota is checked against the length of the base64 text, not against the decoded size.
		String info = checkQuota(params, base64.length());
		if (info != null) {
			return utils.failed(info);
		}
		// The suffix comes from xfileName in the body; a missing name becomes "null", which has no
		// dot and is rejected.
		String origin = String.valueOf(params.get(Xfile.NAME));
		if (!checkSuffix(params, origin) || base64.length() == 0) {
			return utils.invalidParams();
		}
		return saveAsFile(params, null, base64);
	}

	/**
	 * 更新剩余额度
	 */
	private void updateQuotaFree(Map<String, Object> params) {
		// When the configuration marks files as free, SPACE is never updated.
		if(Config.isFileFree()) {
			return;
		}
		Map<String, String> map = getQuotaInfo(params);
		if(utils.isFailed(map)) {
			return;
		}
		Map<String, Object> where = new HashMap<>();
		where.put(Xfile.APP, params.get(Space.APP));
		where.put(Xfile.COMP, params.get(Space.COMP));
		// The used total is summed from every XFILE row of this app and company rather than
		// subtracted step by step; xfileSize is in KB.
		List<Map<String, String>> list = getXfileList(where);
		long freeQuota = Long.parseLong(map.get(Space.QUOTA));
		long usedQuota = 0L;
		for (int i = 0; i < list.size(); i++) {
			usedQuota += Long.parseLong(list.get(i).get(Xfile.SIZE));
		}
		// For example, a quota of 10240 with 3000 used gives 7240 free; usage above the quota
		// clamps the result to 0.
		freeQuota = freeQuota > usedQuota ? freeQuota - usedQuota : 0L;
		Map<String, Object> field = new HashMap<>();
		for(String key : SPACE_KEYS) {
			field.put(key, params.get(key));
		}
		field.put(Space.FREE, freeQuota);
		// params, which carries spaceApp and spaceComp from checkQuota, is passed as the condition
		// map.
		aolai.update(Space.TABLE, field, params);
	}

	/**
	 * 以流的形式返回附件方法
	 */
	public Map<String, String> downFile(Map<String, Object> params, HttpServletResponse resp) {
		String realFile = getRealFileById(params);
		String header = "attachment;filename=";
		// downFile sends an attachment with a generic binary type, while previewFile sends inline
		// with a PDF type whatever the stored type is.
		String contentType = "application/octet-stream";
		boolean isSuccess = xfile.write2Resp(realFile, resp, header, contentType);
		return utils.result(isSuccess);
	}
	/**
	 * 打开附件文件方法
	 */
	public Map<String, String> previewFile(Map<String, Object> params, HttpServletResponse resp) {
		String realFile = getRealFileById(params);
		String header = "inline;filename=";
		String contentType = "application/pdf;charset=UTF-8";
		boolean isSuccess = xfile.write2Resp(realFile, resp, header, contentType);
		return utils.result(isSuccess);
	}
	private String getRealFileById(Map<String, Object> where) {
		Map<String, String> item = getXfileInfo(where);
		if(utils.isFailed(item)) {
			// Lookup failures are thrown rather than returned, so the download endpoints get an
			// exception instead of a result map.
			throw new FailedException(NOT_FILE);
		}
		String realPath = Config.filePath(getFilePath(item));
		String realFile = realPath + makeFileName(item);
		if(!new File(realFile).isFile()) {
			throw new FailedException(NOT_FILE);
		}
		return realFile;
	}

	/**
	 * 本地文件转为图片
	 */
	public Object downFileCode(Map<String, Object> params) {
		String realFile = getRealFileById(params);
		Map<String, Object> info = new HashMap<>();
		// The whole file is read and encoded into the response body; fileName comes from the disk
		// path.
		info.put("fileCode", Digest.imgEncode(realFile));
		info.put("fileName", xfile.getFileName(realFile));
		return utils.success(info);
	}

	/**
	 * 添加额度方法
	 */
	public Map<String, String> addQuotaInfo(Map<String, Object> data) {
		String[] keys = {Space.APP, Space.COMP, Space.QUOTA};
		// A new SPACE row needs app, company and quota together.
		if(!utils.availParams(data, keys)) {
			return utils.invalidParams();
		}
		return aolai.addRecord(Space.TABLE, data);
	}
	/**
	 * 删除额度方法
	 */
	public Map<String, String> delQuota(Map<String, Object> where) {
		if(!utils.availParams(where, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		return aolai.delete(Space.TABLE, where);
	}
	/**
	 * 设置额度方法
	 */
	public Map<String, String> setQuotaInfo(Map<String, Object> data) {
		if(!utils.availParams(data, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		Map<String, Object> where = new HashMap<>();
		for(String key : SPACE_KEYS) {
			where.put(key, data.get(key));
		}
		return aolai.update(Space.TABLE, data, where);
	}
	/**
	 * 获取额度方法
	 */
	public Map<String, String> getQuotaInfo(Map<String, Object> where) {
		if(!utils.availParams(where, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		return aolai.findOne(Space.TABLE, where, GET_QUOTA);
	}
	/**
	 * 账户额度方法
	 */
	public List<Map<String, String>> getQuotaList(Map<String, Object> where) {
		String[] keys = {Space.APP};
		if(utils.availParams(where, keys)) {
			return aolai.findList(Space.TABLE, GET_QUOTA, where);
		}
		return new ArrayList<>();
	}

	/**
	 * 删除文件方法
	 */
	public Map<String, String> delXfile(Map<String, Object> where) {
		String[] keys = {Xfile.ID};
		if(!utils.availParams(where, keys)) {
			return utils.invalidParams();
		}
		where.put(Xfile.FLAG, "1");
		String realFile = getRealFileById(where);
		File file = new File(realFile);
		if(file.exists()) {
			// The disk file is removed before the row; a failed delete keeps the row and returns
			// failure.
			if(!file.delete()) {
				return utils.result(false);
			}
		}
		return aolai.delete(Xfile.TABLE, where);
	}
	/**
	 * 设置文件属性
	 */
	public Map<String, String> setXfileInfo(Map<String, Object> data) {
		if(!data.containsKey(Xfile.ID)) {
			return utils.invalidParams();
		}
		Map<String, Object> where = new HashMap<>();
		where.put(Xfile.ID, data.get(Xfile.ID));
		// The whole data map, id included, is passed as the update's field set.
		return aolai.update(Xfile.TABLE, data, where);
	}
	/**
	 * 获取文件属性
	 */
	public Map<String, String> getXfileInfo(Map<String, Object> where) {
		String[] keys = {Xfile.ID};
		if(!utils.availParams(where, keys)) {
			return utils.invalidParams();
		}
		return aolai.findOne(Xfile.TABLE, where, GET_XFILE);
	}
	/**
	 * 获取文件列表
	 */
	public List<Map<String, String>> getXfileList(Map<String, Object> where) {
		String[] keys = {Xfile.COMP, Xfile.DATE, Xfile.USER};
		// At least one of company, date or user must be present; otherwise an empty list is
		// returned without querying.
		for(String key : keys) {
			if(where.containsKey(key)) {
				return aolai.findList(Xfile.TABLE, GET_XFILE, where);
			}
		}
		return new ArrayList<>();
	}
	/**
	 * 批量更新状态
	 */
	public Object saveXfileList(Map<String, Object> params) {
		Object args = params.get("xfileList");
		if(args == null) {
			return utils.invalidParams();
		}
		List<Map<String, Object>> list = utils.obj2List(args);
		String[] keys = {Xfile.ID, Xfile.STATE};
		for(Map<String, Object> file : list) {
			// One item missing its id or state rejects the whole batch before any write.
			if(!utils.availParams(file, keys)) {
				return utils.invalidParams();
			}
		}
		aolai.batchAdd(Xfile.TABLE, list, params.get("i18n"), true);
		return utils.success();
	}
}
