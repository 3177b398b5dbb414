<?xml version="1.0" encoding="UTF-8"?>
<diagonal>
  <frame size="A3">
    <paper type="frame">
      <direction type="height">
        <file code="blk" selling_price="50000" discount_price="40000" display_name="블랙">dia_blk_shadow.xml</file>
      </direction>
      <direction type="width">
        <file code="blk" selling_price="50000" discount_price="40000" display_name="블랙">dia_blk_shadow.xml</file>
      </direction>
    </paper>
    <paper type="mat">
      <direction type="height">
        <file code="blk" selling_price="60000" discount_price="48000" display_name="블랙">dia_blk_shadow.xml</file>
      </direction>
      <direction type="width">
        <file code="blk" selling_price="60000" discount_price="48000" display_name="블랙">dia_blk_shadow.xml</file>
      </direction>
    </paper>
  </frame>
</diagonal>
