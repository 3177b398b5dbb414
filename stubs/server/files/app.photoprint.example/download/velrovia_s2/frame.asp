<?xml version="1.0" encoding="UTF-8"?>
<velrovia>
  <frame size="A1">
    <paper type="paper">
      <direction type="width">
        <file code="paper" selling_price="30000" discount_price="25000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="paper" selling_price="30000" discount_price="25000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
    <paper type="canvas">
      <direction type="width">
        <file code="canvas" selling_price="45000" discount_price="38000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="canvas" selling_price="45000" discount_price="38000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
  <frame size="A2">
    <paper type="paper">
      <direction type="width">
        <file code="paper" selling_price="20000" discount_price="16000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="paper" selling_price="20000" discount_price="16000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
    <paper type="canvas">
      <direction type="width">
        <file code="canvas" selling_price="32000" discount_price="27000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="canvas" selling_price="32000" discount_price="27000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
  <frame size="A3">
    <paper type="paper">
      <direction type="width">
        <file code="paper" selling_price="15000" discount_price="12000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="paper" selling_price="15000" discount_price="12000" display_name="인화지">big_simple_shadow.xml</file>
      </direction>
    </paper>
    <paper type="canvas">
      <direction type="width">
        <file code="canvas" selling_price="24000" discount_price="20000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
      <direction type="height">
        <file code="canvas" selling_price="24000" discount_price="20000" display_name="캔버스">big_simple_shadow.xml</file>
      </direction>
    </paper>
  </frame>
</velrovia>
